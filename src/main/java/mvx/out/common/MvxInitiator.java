/*
 * Every OUTFormatter callback is empty, so when GenericOUT chooses this class for the XMLOUT media
 * type, GenericOUT still creates, records and closes the stream files itself while events, lines,
 * indicators and fields add no formatted content.
 */
package mvx.out.common;

/**
 * Formatter registered for the XMLOUT media type; it writes nothing.
 */
public class MvxInitiator implements OUTFormatter {

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    /**
     * GenericOUT creates formatters with Class.newInstance, which needs this public no-argument
     * constructor.
     */
    public MvxInitiator() {

    }

    public void swapStreams(int fromNo, int toNo) {
    }

    public void setStream(int no) {
    }

    public void closeActive() {
    }

    public void clear() {
    }

    public void setOutWriter(GenericOUT out) {
    }

    public void open(String stmfName) {
    }

    public void newEvent() {
    }

    public void newEvent(String format) {
    }

    public void newLine() {
    }

    public void newLine(String format) {
    }

    public void writeInd(String format, String ind) {
    }

    public void writeField(String fieldname, String dat, boolean metaSend) {
    }

}
