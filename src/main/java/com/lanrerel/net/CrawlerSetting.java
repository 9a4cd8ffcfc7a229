package com.lanrerel.net;

import java.net.URL;
import java.util.List;

/**
 * Guides {@link Spider#crawl(CrawlerSetting, int)}: decides which visited pages are results and
 * from which pages the links are followed.
 */
public interface CrawlerSetting
{
	/**
	 * Returns whether the page at url is a result of the crawl.
	 *
	 * @param url the page visited
	 * @param referer the page that linked to it, null for the start page
	 * @param depth the depth of the page
	 * @param resultURLList the results so far
	 * @param closedURLList the pages visited so far, this one included
	 */
	public boolean matchesCriteria(URL url, URL referer, int depth,
			List<URL> resultURLList, List<URL> closedURLList);

	/**
	 * Returns whether the links of the page at url are to be crawled.
	 *
	 * @param searchURLWrapperList the pages still waiting to be visited
	 */
	public boolean followLinks(URL url, URL referer, int depth,
			List<URL> resultURLList, List<URL> closedURLList,
			List<Spider.URLWrapper> searchURLWrapperList);
}
