/*
 * Runs a file of plugin calls through one Bridge and prints each line with its answer, then the
 * URL of every stacked page and of the current view.
 */
package bingo.touch.core;

import bingo.touch.core.refect.PageInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs each line "Plugin action [json args]" of -Dcalls=FILE through the bridge and prints the answers. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Bridge bridge = new Bridge();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// At most three parts, so JSON args with spaces stay whole: "PagePlugin loadUrl
			// [{url:'a b'}]" gives PagePlugin, loadUrl and [{url:'a b'}].
			String[] call = line.trim().split("\\s+", 3);
			// A blank line splits into one empty part and is skipped; a missing args part becomes
			// [].
			if (call.length > 1) {
				System.out.println("> " + line + "\n" + bridge.call(call[0], call[1], call.length > 2 ? call[2] : "[]"));
			}
		}
		System.out.println("page stack:");
		for (PageInfo page : bridge.activity.pageStack) {
			System.out.println("  " + page.getUrl());
		}
		// After back on the last page the activity is finishing, so no view URL is asked for.
		System.out.println("current url: " + (bridge.activity.isFinishing() ? "(activity finished)" : bridge.activity.appView.getUrl()));
	}
}
