/*
 * Part of StandInServer (see there): the app's own services, which cannot be reached here. The
 * news feed pages, the alerts, the matches, videos, tweets and league table, the community
 * messages, polls and poll comments with their sign-in. Lists start from the files in stubs/server/data and keep what is posted, in memory.
 */
package com.raldebex.stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class AppServices {

	/** The answer to a request: status, content type, body, and a cookie to set or null. */
	static final class Answer {
		final int status;
		final String type;
		final byte[] body;
		final String setCookie;

		Answer(int status, String type, String body, String setCookie) {
			this.status = status;
			this.type = type;
			this.body = body.getBytes(StandardCharsets.UTF_8);
			this.setCookie = setCookie;
		}
	}

	static final int PAGE = 10;
	static final int NEWS_PAGE = 5;
	private static final Pattern FEED = Pattern.compile("/selfoss/rss/mancity-(\\w+)-(\\d+)\\.xml");

	private final List<Map<String, String>> news;
	private final List<Map<String, String>> community;
	private final List<Map<String, String>> polls;
	private final List<Map<String, String>> comments;
	private final List<Map<String, String>> matches;
	private final List<Map<String, String>> videos;
	private final List<Map<String, String>> tweets;
	private final List<Map<String, String>> table;
	private final List<String> banished;
	private final List<Map<String, String>> abuses = new ArrayList<Map<String, String>>();
	private final Map<String, String> sessions = new HashMap<String, String>();

	AppServices() throws Exception {
		news = records("news.xml", "entry");
		community = records("community.xml", "community");
		polls = records("polls.xml", "poll");
		comments = records("comments.xml", "comment");
		matches = records("matches.xml", "match");
		videos = records("videos.xml", "video");
		tweets = records("tweets.xml", "tweet");
		table = records("table.xml", "standing");
		banished = Files.readAllLines(new File(StandInServer.DATA, "banished.txt").toPath());
	}

	/** The records of a data file: each element's attributes and child elements, by name. */
	private static List<Map<String, String>> records(String file, String element) throws Exception {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(StandInServer.DATA, file)).getElementsByTagName(element);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int a = 0; a < node.getAttributes().getLength(); a++) {
				Node attribute = node.getAttributes().item(a);
				record.put(attribute.getNodeName(), attribute.getNodeValue());
			}
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element)
					record.put(child.getNodeName(), child.getTextContent());
			}
			records.add(record);
		}
		return records;
	}

	/** The answer for this path, or null when it is not one of these services'. */
	synchronized Answer answer(String path, Map<String, String> params, String cookie) throws IOException {
		Matcher feed = FEED.matcher(path);
		if (feed.matches())
			return xml(feed(feed.group(1), Integer.parseInt(feed.group(2))));
		switch (path) {
		case "/secure/login":
			String token = UUID.randomUUID().toString();
			sessions.put(token, params.get("account"));
			return new Answer(HttpURLConnection.HTTP_OK, "text/plain", "ok", "session=" + token + "; Path=/; Secure");
		case "/secure/notification":
			return xml(new String(StandInServer.read("alerts.xml"), StandardCharsets.UTF_8));
		case "/secure/getCommunity":
			return xml(list("communities", "community", page(community, "date", params)));
		case "/secure/getPolls":
			return xml(list("polls", "poll", page(polls, "lastComment", params)));
		case "/secure/getPollComments":
			return xml(list("comments", "comment", page(filter(comments, "pollId", params.get("pollId")), "date", params)));
		case "/secure/getMatches":
			return xml(list("matches", "match", dated(matches)));
		case "/secure/getVideos":
			return xml(list("videos", "video", videos));
		case "/secure/getTweets":
			return xml(list("tweets", "tweet", tweets));
		case "/secure/getTable":
			return xml(list("standings", "standing", table));
		case "/secure/addCommunity":
		case "/secure/addPoll":
		case "/secure/addVote":
		case "/secure/addPollComment":
		case "/secure/addAbuse":
		case "/secure/addAbusePoll":
		case "/secure/addAbusePollComment":
			return new Answer(HttpURLConnection.HTTP_OK, "text/plain", post(path, params, cookie) + "\n", null);
		default:
			return null;
		}
	}

	/** Checks the session and the ban, then stores what was sent; the first line says how it went. */
	private String post(String path, Map<String, String> params, String cookie) {
		String account = null;
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				if (part.trim().startsWith("session="))
					account = sessions.get(part.trim().substring("session=".length()));
			}
		}
		if (account == null)
			return "not logged in";
		if (banished.contains(account) || banished.contains(params.get("device")))
			return "banish";
		String user = account.split("@")[0];
		String now = date(new Date());
		Map<String, String> record = new LinkedHashMap<String, String>();
		switch (path) {
		case "/secure/addCommunity":
			if (isEmpty(params.get("message")))
				return "failed";
			record.put("id", nextId(community));
			record.put("user", user);
			record.put("message", params.get("message"));
			record.put("date", now);
			record.put("link", params.get("link"));
			record.put("verifiedUser", "1");
			community.add(record);
			return "ok";
		case "/secure/addPoll":
			if (isEmpty(params.get("title")))
				return "failed";
			record.put("id", nextId(polls));
			record.put("user", user);
			record.put("title", params.get("title"));
			record.put("date", now);
			record.put("lastComment", now);
			record.put("iLikeNum", "0");
			record.put("iDislikeNum", "0");
			record.put("iDontcareNum", "0");
			record.put("nbComments", "0");
			polls.add(record);
			return "ok";
		case "/secure/addVote":
			Map<String, String> voted = find(polls, params.get("pollId"));
			String[] counts = { "iLikeNum", "iDislikeNum", "iDontcareNum" };
			int score = isEmpty(params.get("score")) ? 0 : Integer.parseInt(params.get("score"));
			if (voted == null || score < 1 || score > 3)
				return "failed";
			increment(voted, counts[score - 1]);
			return "ok";
		case "/secure/addPollComment":
			Map<String, String> poll = find(polls, params.get("pollId"));
			if (poll == null || isEmpty(params.get("message")))
				return "failed";
			record.put("id", nextId(comments));
			record.put("pollId", params.get("pollId"));
			record.put("user", user);
			record.put("message", params.get("message"));
			record.put("date", now);
			record.put("link", params.get("link"));
			comments.add(record);
			increment(poll, "nbComments");
			poll.put("lastComment", now);
			return "ok";
		default:
			record.put("path", path);
			record.putAll(params);
			abuses.add(record);
			return "ok";
		}
	}

	/** The abuse reports got so far, oldest first. */
	synchronized List<Map<String, String>> abuses() {
		return new ArrayList<Map<String, String>>(abuses);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static void increment(Map<String, String> record, String key) {
		record.put(key, String.valueOf(Integer.parseInt(record.get(key)) + 1));
	}

	private static Map<String, String> find(List<Map<String, String>> records, String id) {
		for (Map<String, String> record : records) {
			if (record.get("id").equals(id))
				return record;
		}
		return null;
	}

	private static String nextId(List<Map<String, String>> records) {
		int max = 0;
		for (Map<String, String> record : records) {
			max = Math.max(max, Integer.parseInt(record.get("id")));
		}
		return String.valueOf(max + 1);
	}

	private static List<Map<String, String>> filter(List<Map<String, String>> records, String key, String value) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : records) {
			if (record.get(key).equals(value))
				found.add(record);
		}
		return found;
	}

	/** Matches are dated from today: their "days" (before or after) and "hour" in the data file. */
	private static List<Map<String, String>> dated(List<Map<String, String>> records) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : records) {
			Map<String, String> copy = new LinkedHashMap<String, String>(record);
			long day = System.currentTimeMillis() / 86400000L + Long.parseLong(copy.remove("days"));
			copy.put("date", date(new Date(day * 86400000L + Long.parseLong(copy.remove("hour")) * 3600000L)));
			found.add(copy);
		}
		return found;
	}

	/** Newest first by the given date, then the page that starts at min. */
	private static List<Map<String, String>> page(List<Map<String, String>> records, final String dateKey, Map<String, String> params) {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(records);
		sorted.sort(new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return parse(b.get(dateKey)).compareTo(parse(a.get(dateKey)));
			}
		});
		int min = isEmpty(params.get("min")) ? 0 : Integer.parseInt(params.get("min"));
		return sorted.subList(Math.min(min, sorted.size()), Math.min(min + PAGE, sorted.size()));
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private static String date(Date date) {
		return format().format(date);
	}

	private static Date parse(String date) {
		try {
			return format().parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}

	private static String list(String root, String element, List<Map<String, String>> records) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
		for (Map<String, String> record : records) {
			xml.append("<").append(element).append(">");
			for (Map.Entry<String, String> field : record.entrySet()) {
				if (field.getValue() != null)
					xml.append("<").append(field.getKey()).append(">").append(escape(field.getValue()))
							.append("</").append(field.getKey()).append(">");
			}
			xml.append("</").append(element).append(">\n");
		}
		return xml.append("</").append(root).append(">\n").toString();
	}

	/** A page of the news in one language, as an Atom feed: the site is the source's title. */
	private String feed(String language, int page) {
		List<Map<String, String>> entries = filter(news, "lang", language);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		for (int i = (page - 1) * NEWS_PAGE; i >= 0 && i < Math.min(page * NEWS_PAGE, entries.size()); i++) {
			Map<String, String> entry = entries.get(i);
			xml.append("<entry><title>").append(escape(entry.get("title"))).append("</title>")
					.append("<source><title>").append(escape(entry.get("site"))).append("</title></source>")
					.append("<content type=\"html\">").append(escape(entry.get("content"))).append("</content>")
					.append("<published>").append(entry.get("published")).append("</published>")
					.append("<link rel=\"alternate\" href=\"").append(escape(entry.get("link"))).append("\"/>");
			if (entry.containsKey("image"))
				xml.append("<enclosure url=\"").append(escape(entry.get("image"))).append("\" type=\"image/png\"/>");
			xml.append("</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Answer xml(String body) {
		return new Answer(HttpURLConnection.HTTP_OK, "text/xml; charset=utf-8", body, null);
	}
}
