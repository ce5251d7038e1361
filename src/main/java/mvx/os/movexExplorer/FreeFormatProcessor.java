/*
 * Routes a UTF-8 JSON request to a handler chosen by its "formatName" field and returns the
 * handler's JSON reply as UTF-8 bytes. Handlers are registered by name in a map owned by a
 * per-thread instance, so process finds only the handlers registered on the same thread. Every
 * failure is logged and turns into a null result.
 */
package mvx.os.movexExplorer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mvx.util.KQLOG;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeFormatProcessor {

    public static interface IFormatProcessor {
        public JSONObject processFormat(JSONObject request) throws JSONException;
    }

    /**
     * Each thread gets its own processor and name map, created lazily by getInstance, so the map
     * is never shared between threads.
     */
    private static ThreadLocal<FreeFormatProcessor> instance = new ThreadLocal<FreeFormatProcessor>();

    public static FreeFormatProcessor getInstance() {
        FreeFormatProcessor f = instance.get();
        if (f == null) {
            f = new FreeFormatProcessor();
            instance.set(f);
        }
        return f;
    }



    /** Mapping of format name to Processor */
    private Map<String, IFormatProcessor> formatProcessors = new HashMap<String, IFormatProcessor>();

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    /**
     * Returns null when the bytes cannot be decoded, the JSON does not parse, the format name is
     * missing or unknown, or the handler throws JSONException. Otherwise the handler's result
     * object is serialized with toString.
     */
    public byte[] process(byte[] buf) {
        JSONObject o = null;
        String name = null;
        try {
            String s = new String(buf, "UTF-8");
            o = new JSONObject(s);
            // getString throws JSONException when the field is absent; the catch below turns that
            // into a null result.
            name = o.getString("formatName");
        } catch (JSONException e) {
            KQLOG.EX("Failed to process format", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            KQLOG.EX("Unsupported encoding", e);
            return null;
        }
        if (name == null) {
            if (o != null) {
                KQLOG.E("No format name " + o.toString());
            }
            return null;
        }

        if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Format name " + name);
        IFormatProcessor p = formatProcessors.get(name);
        if (p == null) {
            if (o != null) {
                KQLOG.E("Unknown format " + name);
                if (KQLOG.isLoggingC(1024)) {
                    // Lists the names known to this thread's instance, which shows whether the
                    // handler was registered on another thread.
                    KQLOG.C(1024, "Known formats for " + this);
                    for (Iterator<String> i = formatProcessors.keySet().iterator(); i.hasNext();) {
                        KQLOG.C(1024, "" + i.next());
                    }
                }
            }
            return null;
        }
        try {
            if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "FreeFormat in " + o);
            String result = p.processFormat(o).toString();
            if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "FreeFormat out " + result);
            return result.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            KQLOG.EX("Unsupported encoding", e);
            return null;
        } catch (JSONException e) {
            KQLOG.EX("Failed to process format", e);
            return null;
        }
    }

    public void registerFormatProcessor(String formatName, IFormatProcessor formatProcessor) {
        if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Registered format for " + this + " " + formatName);
        // Registering a name that is already present replaces the earlier handler.
        formatProcessors.put(formatName, formatProcessor);
    }

    /**
     * Returns the live map, so changes made through it affect later lookups in process.
     */
    public Map<String, IFormatProcessor> getFormatProcessors() {
        return formatProcessors;
    }
    public void setFormatProcessors(Map<String, IFormatProcessor> formatProcessors) {
        this.formatProcessors = formatProcessors;
    }
}
