// Stand-in for a page of the HTML5 app runtime (io.dcloud), which cannot be had here: just what this app calls.
package io.dcloud.common.DHInterface;

public interface IWebview {
	/** The URL the page was opened at. */
	String getOriginalUrl();

	/** Runs the script in the page. */
	void evalJS(String js);
}
