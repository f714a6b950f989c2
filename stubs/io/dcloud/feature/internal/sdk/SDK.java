// Stand-in for the HTML5 app runtime's SDK (io.dcloud), which cannot be had here: it holds the open pages.
// The host (the start, a test) opens a page by adding it to obtainAllIWebview().
package io.dcloud.feature.internal.sdk;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;

public class SDK {
	private static final ArrayList<IWebview> webviews = new ArrayList<IWebview>();

	/** The pages that are open, oldest first. */
	public static ArrayList<IWebview> obtainAllIWebview() {
		return webviews;
	}
}
