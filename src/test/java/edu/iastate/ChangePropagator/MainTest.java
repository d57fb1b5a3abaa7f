/*
 * Tests Main end to end by starting it in a child JVM and checking what it prints and its exit
 * status. Each test calls run with flags and the three XML fixture paths, then asserts on the
 * captured lines. The helpers lines, assertUsage and last work only on the captured lines and
 * status. The tests share no mutable state.
 */
package edu.iastate.ChangePropagator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

/**
 * One test a job of ../shared/JOBS.md. Main keeps its counts in static fields and ends a usage
 * error with System.exit, so each run is a separate java process, as a user starts it.
 */
public class MainTest {

	static final String OLD = "src/test/resources/old.xml";
	static final String NEW = "src/test/resources/new.xml";
	static final String RENAMES = "src/test/resources/renames.xml";
	/**
	 * The twelve tab-separated counts Main prints as its last line for these fixtures. The first
	 * three, 2, 2 and 6, equal the classes added, removed and changed counts of the verbose block
	 * in j9.
	 */
	static final String TAB_LINE = "2\t2\t6\t1\t1\t1\t0\t0\t1\t0\t1\t1";
	/**
	 * The exact usage line Main writes to standard error. It is matched as a whole line, so any
	 * change to Main's wording breaks every usage test.
	 */
	static final String USAGE = "Usage: java edu.iastate.ChangePropagator.Main [-trace -verbose] <old>.xml <new>.xml <renames>.xml";

	/**
	 * The output of one run: standard output and error as lines, and the exit status.
	 */
	static class Run {
		/**
		 * Each stream split into lines without line terminators. status is the child's exit code.
		 */
		List<String> out, err;
		int status;
	}

	/**
	 * Uses the java binary and class path of the running test JVM, so the child loads the same
	 * compiled Main and fixtures. Relative fixture paths resolve against the child's working
	 * directory, which it inherits from the test run.
	 */
	static Run run(String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("edu.iastate.ChangePropagator.Main");
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		Process p = pb.start();
		Run r = new Run();
		// Standard output is read to its end before standard error is read. waitFor then returns
		// the exit status.
		r.out = lines(p.getInputStream());
		r.err = lines(p.getErrorStream());
		r.status = p.waitFor();
		return r;
	}

	/**
	 * Decodes the stream as UTF-8 and collects lines until the stream ends, so an empty stream
	 * gives an empty list.
	 */
	static List<String> lines(InputStream in) {
		ArrayList<String> lines = new ArrayList<String>();
		Scanner s = new Scanner(in, "UTF-8");
		while (s.hasNextLine())
			lines.add(s.nextLine());
		return lines;
	}

	/**
	 * A usage error must exit with status 255, print the usage line somewhere in standard error,
	 * and print nothing to standard output.
	 */
	static void assertUsage(Run r) {
		assertEquals(255, r.status);
		assertTrue(r.err.contains(USAGE));
		assertTrue(r.out.isEmpty());
	}

	/**
	 * Assumes at least one output line. An empty list makes get throw IndexOutOfBoundsException.
	 */
	static String last(Run r) {
		return r.out.get(r.out.size() - 1);
	}

	@Test
	public void j1UsageOnTooFewArgumentsOrUnknownFlag() throws Exception {
		// Covers no arguments, two file arguments, and an unrecognised flag in front of three
		// files.
		assertUsage(run());
		assertUsage(run(OLD, NEW));
		assertUsage(run("-x", OLD, NEW, RENAMES));
	}

	@Test
	public void j2MissingInputFile() throws Exception {
		Run r = run("nothere.xml", NEW, RENAMES);
		assertUsage(r);
		// The not-found message comes first, on line zero of standard error, ahead of the usage
		// line that assertUsage looks for.
		assertTrue(r.err.get(0).startsWith("File not found: nothere.xml"));
		r = run(OLD, "nothere.xml", RENAMES);
		assertUsage(r);
		assertTrue(r.err.get(0).startsWith("File not found: nothere.xml"));
		//an input that is not xml fails with a nonzero status
		r = run("README.md", NEW, RENAMES);
		assertEquals(1, r.status);
		assertTrue(r.out.isEmpty());
		//a missing renames file means no renames: p.Old is removed and p.New added
		r = run(OLD, NEW, "nothere.xml");
		assertEquals(0, r.status);
		// Compared with TAB_LINE, classes go from 2, 2, 6 to 3, 3, 5. That is one more removed
		// (p.Old), one more added (p.New), and one fewer changed.
		assertEquals(Arrays.asList("3\t3\t5\t1\t1\t1\t0\t0\t1\t0\t1\t1"), r.out);
	}

	@Test
	public void j3ClassAndInterfaceDiff() throws Exception {
		Run r = run("-trace", "-verbose", OLD, NEW, RENAMES);
		assertTrue(r.out.contains("Class added: p.B"));
		assertTrue(r.out.contains("Class removed: p.C"));
		assertTrue(r.out.contains("Class changed: p.I"));
		//p.A differs only in its constructor's super call
		assertTrue(r.out.contains("Class changed: p.A"));
		assertTrue(r.out.contains("Constructor changed: A()"));
		assertTrue(r.out.contains("Methods Changed: 1"));
		assertEquals(TAB_LINE, last(r));
	}

	@Test
	public void j4AnnotationTypeDiff() throws Exception {
		Run r = run("-trace", OLD, NEW, RENAMES);
		assertTrue(r.out.contains("Annotation removed: p.Tag"));
		assertTrue(r.out.contains("Annotation changed: p.Ann"));
		assertEquals(TAB_LINE, last(r));
	}

	@Test
	public void j5EventTypeDiffCountsContexts() throws Exception {
		Run r = run("-trace", "-verbose", OLD, NEW, RENAMES);
		assertTrue(r.out.contains("Event changed: q.Ev"));
		//c kept, d's type changed, e added
		assertTrue(r.out.contains("Fields Added: 1"));
		assertTrue(r.out.contains("Fields Removed: 0"));
		assertTrue(r.out.contains("Fields Changed: 1"));
		assertEquals(TAB_LINE, last(r));
	}

	@Test
	public void j6AspectDiff() throws Exception {
		Run r = run("-trace", "-verbose", OLD, NEW, RENAMES);
		assertTrue(r.out.contains("Aspect added: p.Fresh"));
		assertTrue(r.out.contains("Aspect removed: p.Gone"));
		assertTrue(r.out.contains("PC Removed: p.Gone.pc"));
		assertTrue(r.out.contains("Aspect changed: p.Asp"));
		assertTrue(r.out.contains("PC Changed: p.Asp.pc"));
		//a declare soft of a type no old one softens
		assertTrue(r.out.contains("PC Added: [declare soft] [DeclareSoft: null]"));
		assertTrue(r.out.contains("PCs Added: 1"));
		//two inter-type constructors: p.Itd changes the first one's body, p.Same keeps both
		assertTrue(r.out.contains("Aspect changed: p.Itd"));
		assertFalse(r.out.contains("Aspect changed: p.Same"));
		//p.Per gains a per clause
		assertTrue(r.out.contains("Aspect changed: p.Per"));
		assertTrue(r.out.contains("Aspects Changed: 3"));
		assertEquals(TAB_LINE, last(r));
	}

	@Test
	public void j7RenamesAreNotRemovedAndAdded() throws Exception {
		Run r = run("-trace", "-verbose", OLD, NEW, RENAMES);
		assertTrue(r.out.contains("Class changed: p.New"));
		assertFalse(r.out.contains("Class removed: p.Old"));
		assertFalse(r.out.contains("Class added: p.New"));
		assertFalse(r.out.contains("Method removed: p.New.exec(int n)"));
		assertFalse(r.out.contains("Field removed: y"));
		assertTrue(r.out.contains("Methods Removed: 0"));
		assertEquals(TAB_LINE, last(r));
	}

	@Test
	public void j8TracePrintsLinesBeforeTabLine() throws Exception {
		Run r = run("-trace", OLD, NEW, RENAMES);
		// With -trace alone, output is 16 change lines plus TAB_LINE. Details such as the
		// constructor line only appear with -verbose.
		assertEquals(17, r.out.size());
		assertTrue(r.out.contains("Class added: p.B"));
		assertTrue(r.out.contains("Event changed: q.Ev"));
		assertFalse(r.out.contains("Constructor changed: A()"));
		assertEquals(TAB_LINE, last(r));
	}

	@Test
	public void j9VerbosePrintsCountsBlock() throws Exception {
		Run r = run("-verbose", OLD, NEW, RENAMES);
		// With -verbose alone, no change lines are printed. The output is a blank line, seven
		// groups of three counts separated by blank lines, and then TAB_LINE.
		assertEquals(Arrays.asList("",
				"Classes Added: 2", "Classes Removed: 2", "Classes Changed: 6", "",
				"Events Added: 0", "Events Removed: 0", "Events Changed: 1", "",
				"Annotations Added: 0", "Annotations Removed: 1", "Annotations Changed: 1", "",
				"Aspects Added: 1", "Aspects Removed: 1", "Aspects Changed: 3", "",
				"PCs Added: 1", "PCs Removed: 1", "PCs Changed: 1", "",
				"Methods Added: 0", "Methods Removed: 0", "Methods Changed: 1", "",
				"Fields Added: 1", "Fields Removed: 0", "Fields Changed: 1",
				TAB_LINE), r.out);
	}
}
