package mvx.os.wm.html.servlet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The dump-log pages merge the logs of several VMs into one stream in time order. */
public class LogMergerTest {

	@Test
	public void mergesInTimeOrderToTheLastEntry() throws Exception {
		File a = log("261210 100000.000 1 I: first\n261210 100002.000 1 I: third\n");
		File b = log("261210 100001.000 2 I: second\n261210 100003.000 2 I: fourth\n");
		final List lines = new ArrayList();
		new LogMerger().merge(null, null, new File[] {a, b}, null, new LogMerger.IWriter() {
			public void writeln(String line) {
				lines.add(line.substring(line.lastIndexOf(' ') + 1));
			}
		});
		assertEquals("[first, second, third, fourth]", lines.toString());
	}

	@Test
	public void keepsTheLinesOfAnEntryApart() throws Exception {
		File a = log("261210 100000.000 1 E: failed\njava.io.IOException: gone\n261210 100001.000 1 I: next\n");
		final List lines = new ArrayList();
		new LogMerger().merge(null, null, new File[] {a}, null, new LogMerger.IWriter() {
			public void writeln(String line) {
				lines.add(line);
			}
		});
		assertEquals("1\t261210 100000.000 1 E: failed\njava.io.IOException: gone", lines.get(0));
	}

	private static File log(String text) throws Exception {
		File f = File.createTempFile("LogMergerTest", ".log");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}
}
