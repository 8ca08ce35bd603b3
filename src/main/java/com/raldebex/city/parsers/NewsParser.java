/*
 * Downloads one numbered page of an Atom-style feed with Jsoup and turns each entry element into
 * an RssItem with title, text, publication date, link, image and source site. Each entry is parsed
 * in its own try block, so a malformed entry is printed and skipped while the rest of the page is
 * still returned. Only the download itself throws to the caller.
 */
package com.raldebex.city.parsers;

import android.content.Context;

import com.raldebex.city.models.RssItem;
import com.raldebex.city.utils.Html2Text;
import com.raldebex.city.utils.StringUtils;
import com.raldebex.city.utils.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsParser {

	public static List<RssItem> getArticles(Context context, int page) throws IOException {

		List<RssItem> rssItems = new ArrayList<RssItem>();	
		
		// Waits at most 5000 ms for the server. A timeout or an HTTP error reaches the caller as
		// the declared IOException.
		Document doc =
			    Jsoup.connect("http://www.feeds.example/selfoss/rss/mancity-" + Util.getLanguage(context) + "-" + page + ".xml")
			    .userAgent("<City News>")
			    .timeout(5000)
			    .get();		
		
		Elements elements = doc.select("entry");	
		
		for (Element element : elements) {

            try {
            	
            	Elements titles = element.select("title");            	
            	String title = titles.get(0).text();
				title = StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(title)));
				title = title.replace("\n", "").replace("\t", "");
				
				Elements contents = element.select("content");
				String content = contents.get(0).text();
				content = StringUtils.unescapeHTML(Html2Text.htmlText(content));
				content = content.replace("\n", "").replace("\t", "");
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'z");
				String dateString = element.select("published").text();
				// The pattern expects a literal Z followed by a time zone name, so a value ending
				// in Z gets GMT appended and is read as UTC. A value in any other shape throws,
				// and the entry is skipped.
				Date date = format.parse(dateString.endsWith("Z") ? dateString + "GMT" : dateString);
				
				String link = null;
				Elements elemLinks = element.select("link");
				for (Element elemLink : elemLinks) {
					// Only the first link whose rel is alternate is kept, and later ones are
					// ignored.
					if (link == null && "alternate".equals(elemLink.attr("rel"))) {
						link = elemLink.attr("href");
					}
				}
				
				Elements enclosure = element.select("enclosure");
				String image = null;
				if (enclosure != null && enclosure.size() > 0) {
					image = enclosure.get(0).attr("url");
				}
				
				String site = "";
				// A second title element inside the entry, when present, supplies the site name.
				if (titles.size() > 1 && titles.get(1) != null) {
					site = StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(titles.get(1).text())));
					site = site.replace("\n", "").replace("\t", "");
				}
				
				// Fall back to the host part of the link
				if (site.equals("")) {
					String[] address = link.split("/");
					if (address.length > 2) {
						site = address[2];
					}
				}
				
				RssItem rssItem = new RssItem();
				rssItem.setTitle(title);
				rssItem.setDescription(content);
				rssItem.setPubDate(date);
				rssItem.setSite(site);
				rssItem.setLink(link);
				rssItem.setImage(image);
				rssItems.add(rssItem);
				
            } catch (Exception e) {
                e.printStackTrace();
            }            
		}
		return rssItems;
	}

}
