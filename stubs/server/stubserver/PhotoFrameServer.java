// Stand-in for the photo-frame service (not the real server): a small SOAP 1.1 and plain HTTP server on
// 127.0.0.1 that answers every method the app calls from its own in-memory state (numbers per MachineID,
// nicknames, friends, pictures sent to numbers, the public flow with praises, comments and follows,
// messages and notices) and serves the stored pictures, the version file, the update package and the
// banner picture. It speaks what SendRequest and stubs/ksoap2 send. Pure JDK 17.
package stubserver;

import static stubserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PhotoFrameServer {

	/** Method name -> the service path (file) that answers it. */
	private static final Map<String, String> SERVICE = new HashMap<>();

	static {
		service("CommonService.asmx", "GetTheNumber", "GetMessageInfo", "GetNewPicture", "GetChecking",
				"SetNickName", "GetBanner", "SetPassword", "CheckPassword", "ChangeNumber");
		service("DriftService.asmx", "SaveAttention", "SaveUnfollow", "DeletePhoto", "GetRankingList",
				"GetBonusList", "GetAwardTenList", "GetMyPictureList", "GetMyFriendList", "SavePhoto",
				"SavePraise", "SaveMessage", "GetBlinkList");
		service("FriendService.asmx", "AddFriend", "GetFriend", "DeleteFriend", "SetRemark");
		service("UploadService.asmx", "DeletePicture", "GetMyPhotos", "FileUploadImage", "GetMainThumb");
		service("MessageService.asmx", "GetMessage", "AddMessage");
		service("PhotoMessageFlag.asmx", "GetNewPhoto");
	}

	private static void service(String path, String... methods) {
		for (String m : methods) {
			SERVICE.put(m, path);
		}
	}

	private static final long DAY = 24L * 3600 * 1000;
	private static final DateTimeFormatter MES_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	// ---- state ----

	private static final class User {
		String nick = "";
		String password;
		boolean vip;
		int arrivals; // pictures ever sent to this number
		final Map<String, Friend> friends = new LinkedHashMap<>();
		final Set<String> follows = new LinkedHashSet<>();
		final Set<Integer> hidden = new HashSet<>(); // flow photos this user removed for himself
		final List<Sent> inbox = new ArrayList<>(); // oldest first
		final List<Notice> notices = new ArrayList<>(); // oldest first
	}

	private static final class Friend {
		String remark;
	}

	/** A picture sent to a number (FileUploadImage); `p` holds the call's parameters (EXIF, Message). */
	private static final class Sent {
		String name, from;
		long takeTime, time;
		Map<String, String> p;
	}

	/** A photo of the public flow (SavePhoto). */
	private static final class Photo {
		int id;
		String owner, name, caption;
		long time;
		final Set<String> praisers = new LinkedHashSet<>();
		final List<Msg> comments = new ArrayList<>();
	}

	/** A comment on a flow photo (with its author's VIP state then), or (with `to`) a message to a number. */
	private static final class Msg {
		String from, to, text;
		long time = System.currentTimeMillis();
		boolean read, vip;
	}

	/** T 1: `from` sent `count` pictures; 2: `from` added me as friend; 3: `from` collected `count`; 4: message `text`. */
	private static final class Notice {
		String type, from, text;
		int count;
	}

	private final Map<String, String> machines = new HashMap<>(); // MachineID -> number
	private final Map<String, User> users = new LinkedHashMap<>(); // number -> user
	private final Map<String, byte[]> pictures = new HashMap<>(); // name -> JPEG bytes
	private final List<Photo> flow = new ArrayList<>(); // oldest first
	private final List<Msg> messages = new ArrayList<>();
	private final Map<String, Integer> seenNotify = new HashMap<>(); // MachineID -> arrivals seen by GetNewPicture
	private final Map<String, Integer> seenSignal = new HashMap<>(); // MachineID -> arrivals seen by GetNewPhoto
	private final List<String> calls = new ArrayList<>();
	private long nextNumber = 10000001L;
	private int nextPicture = 1;
	private int nextPhoto = 1;

	private int versionCode = 1;
	private String versionName = "1.0";
	private boolean versionImportant;
	private String versionDescription = "";

	private String bannerSubtitle, bannerDate, bannerUrl;
	private boolean bannerShow;
	private byte[] bannerImage;

	private HttpServer http;
	private ExecutorService pool;

	public PhotoFrameServer() {
	}

	// ---- life cycle ----

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public void start(int port) {
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "photoframe-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getRootUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		PhotoFrameServer s = new PhotoFrameServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getRootUrl());
		Thread.currentThread().join();
	}

	// ---- test-only setters ----

	public synchronized void setVip(String number, boolean vip) {
		user(number).vip = vip;
	}

	public synchronized void setVersion(int code, String name, boolean important, String description) {
		versionCode = code;
		versionName = name;
		versionImportant = important;
		versionDescription = description;
	}

	/** A null subtitle removes the announcement (GetBanner then answers ""). */
	public synchronized void setBanner(String subtitle, String publishDate, boolean show, String bannerUrl,
			byte[] imageBytes) {
		bannerSubtitle = subtitle;
		bannerDate = publishDate;
		bannerShow = show;
		this.bannerUrl = bannerUrl;
		bannerImage = imageBytes;
	}

	// ---- read accessors for tests ----

	public synchronized String numberOf(String machineId) {
		return machines.get(machineId);
	}

	public synchronized String nickNameOf(String number) {
		return name(number);
	}

	public synchronized List<String> friendsOf(String number) {
		User u = users.get(number);
		return u == null ? List.of() : new ArrayList<>(u.friends.keySet());
	}

	public synchronized List<String> followsOf(String number) {
		User u = users.get(number);
		return u == null ? List.of() : new ArrayList<>(u.follows);
	}

	/** Names (under rootUrl + "pic/") of the pictures now held for number, oldest first. */
	public synchronized List<String> photosSentTo(String number) {
		User u = users.get(number);
		return u == null ? List.of() : u.inbox.stream().map(s -> s.name).collect(Collectors.toList());
	}

	public synchronized byte[] picture(String name) {
		return pictures.get(name);
	}

	/** Texts of all messages sent to number (read or not), oldest first. */
	public synchronized List<String> messagesTo(String number) {
		return messages.stream().filter(m -> m.to.equals(number)).map(m -> m.text).collect(Collectors.toList());
	}

	/** IDs of the public-flow photos of owner (null = everyone), newest first. */
	public synchronized List<String> flowOf(String owner) {
		List<String> ids = new ArrayList<>();
		for (int i = flow.size() - 1; i >= 0; i--) {
			if (owner == null || flow.get(i).owner.equals(owner)) {
				ids.add(String.valueOf(flow.get(i).id));
			}
		}
		return ids;
	}

	public synchronized int praiseCount(String photoId) {
		Photo p = photo(photoId);
		return p == null ? 0 : p.praisers.size();
	}

	public synchronized List<String> commentsOn(String photoId) {
		Photo p = photo(photoId);
		return p == null ? List.of() : p.comments.stream().map(c -> c.text).collect(Collectors.toList());
	}

	/** SOAP methods called so far, in order. */
	public synchronized List<String> calls() {
		return new ArrayList<>(calls);
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			if ("POST".equals(x.getRequestMethod())) {
				soap(x, path.substring(path.lastIndexOf('/') + 1));
			} else if (path.startsWith("/pic/") || path.startsWith("/banner/")) {
				byte[] b;
				synchronized (this) {
					b = path.startsWith("/pic/") ? pictures.get(path.substring(5)) : bannerImage;
				}
				send(x, b == null ? 404 : 200, "image/jpeg", b == null ? new byte[0] : b);
			} else if (path.equals("/XM/MPKversion.xml")) {
				send(x, 200, "text/xml; charset=utf-8", versionXml().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/download/MobilePhotokx.apk")) {
				send(x, 200, "application/vnd.android.package-archive",
						("stand-in update package, versionCode " + versionCode).getBytes(StandardCharsets.UTF_8));
			} else {
				send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			x.close();
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		}
	}

	private synchronized String versionXml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><versionCode>" + versionCode
				+ "</versionCode><versionName>" + xml(versionName) + "</versionName><important>" + versionImportant
				+ "</important><description>" + xml(versionDescription) + "</description><Url>"
				+ xml(getRootUrl() + "download/MobilePhotokx.apk") + "</Url></update>";
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void soap(HttpExchange x, String servicePath) throws IOException {
		String method;
		Map<String, String> p = new HashMap<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder()
					.parse(new ByteArrayInputStream(x.getRequestBody().readAllBytes()))
					.getElementsByTagNameNS("*", "Body").item(0);
			Element m = firstElement(body.getFirstChild());
			method = m.getLocalName();
			for (Element e = firstElement(m.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
				p.put(e.getLocalName(), isNil(e) ? null : e.getTextContent());
			}
		} catch (Exception e) {
			fault(x, "bad SOAP request: " + e);
			return;
		}
		if (!servicePath.equalsIgnoreCase(SERVICE.get(method))) {
			fault(x, "no method " + method + " in " + servicePath);
			return;
		}
		String result;
		try {
			result = call(method, p);
		} catch (RuntimeException e) {
			fault(x, method + ": " + e);
			return;
		}
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + method
				+ "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + xml(result) + "</" + method
				+ "Result></" + method + "Response></soap:Body></soap:Envelope>";
		send(x, 200, "text/xml; charset=utf-8", env.getBytes(StandardCharsets.UTF_8));
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static boolean isNil(Element e) {
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			Node n = a.item(i);
			String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
			if (local.endsWith("nil") && "true".equals(n.getNodeValue())) {
				return true;
			}
		}
		return false;
	}

	private static void fault(HttpExchange x, String why) throws IOException {
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Client"
				+ "</faultcode><faultstring>" + xml(why) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		send(x, 500, "text/xml; charset=utf-8", env.getBytes(StandardCharsets.UTF_8));
	}

	// ---- SOAP methods ----

	private synchronized String call(String method, Map<String, String> p) {
		calls.add(method);
		Map<String, String> j = Json.parseFlat(p.get("json"));
		switch (method) {
		case "GetTheNumber": return getTheNumber(p.get("MachineID"), p.get("TypesID"));
		case "GetMessageInfo": return getMessageInfo(me(p.get("UserNumber"), p.get("MachineID")));
		case "GetNewPicture": return newPictures(p.get("MachineID"), seenNotify) ? "True" : "False";
		case "GetChecking": return getChecking(me(p.get("UserNumber"), p.get("MachineID")), p.get("ToUserNumber"));
		case "SetNickName": return setNickName(p.get("MachineID"), p.get("NickName"));
		case "GetBanner": return getBanner();
		case "SetPassword": return setPassword(p.get("MachineID"), p.get("UserNumber"), p.get("Password"), true);
		case "CheckPassword": return setPassword(p.get("MachineID"), p.get("UserNumber"), p.get("Password"), false);
		case "ChangeNumber": return changeNumber(p.get("MachineID"), p.get("UserNumber"), p.get("Password"));
		case "SaveAttention": return follow(j.get("UserNumber"), j.get("ToUserNumber"), true);
		case "SaveUnfollow": return follow(j.get("UserNumber"), j.get("ToUserNumber"), false);
		case "DeletePhoto": return deletePhoto(j.get("ID"), j.get("UserNumber"));
		case "GetRankingList": return Json.write(hottest(j.get("UserNumber"), 7 * DAY));
		case "GetBonusList": return Json.write(hottest(j.get("UserNumber"), DAY));
		case "GetAwardTenList": return getAwardTenList();
		case "GetMyPictureList": return getPictureList(j, false);
		case "GetMyFriendList": return getPictureList(j, true);
		case "SavePhoto": return savePhoto(j.get("UserNumber"), j.get("Messages"), p.get("PicByte"));
		case "SavePraise": return savePraise(j.get("ID"), j.get("UserNumber"));
		case "SaveMessage": return saveMessage(j.get("ID"), j.get("UserNumber"), j.get("Contents"));
		case "GetBlinkList": return getBlinkList(j.get("UserNumber"));
		case "AddFriend": return addFriend(machines.get(p.get("MachineID")), p.get("ToUserNumber"), p.get("Remark"));
		case "GetFriend": return getFriend(machines.get(p.get("MachineID")));
		case "DeleteFriend": return deleteFriend(machines.get(p.get("MachineID")), p.get("ToUserNumber"));
		case "SetRemark": return setRemark(machines.get(p.get("MachineID")), p.get("ToUserNumber"), p.get("Remark"));
		case "DeletePicture": return deletePicture(machines.get(p.get("MachineID")), p.get("PicUrl"),
				p.get("pxqNameID"), p.get("types"));
		case "GetMyPhotos": return getMyPhotos(me(p.get("UserNumber"), p.get("MachineID")));
		case "FileUploadImage": return fileUploadImage(machines.get(p.get("MachineID")), p);
		case "GetMainThumb": return getMainThumb(p.get("UserNumber"));
		case "GetMessage": return getMessage(p.get("UserNumber"));
		case "AddMessage": return addMessage(p.get("UserNumber"), p.get("ToUserNumber"), p.get("Content"));
		case "GetNewPhoto": return getNewPhoto(j.get("MachineID"), me(j.get("UserNumber"), j.get("MachineID")));
		default: throw new IllegalStateException("unhandled " + method);
		}
	}

	// -- common service --

	private String getTheNumber(String machineId, String typesId) {
		if (empty(machineId)) {
			return "生成失败";
		}
		String n = machines.get(machineId);
		if (n == null && "2".equals(typesId)) {
			n = String.valueOf(nextNumber++);
			machines.put(machineId, n);
			user(n);
		}
		if (n == null) {
			return Json.write(obj("P", "", "N", "", "IsVip", ""));
		}
		return Json.write(obj("P", n, "N", name(n), "IsVip", vip(n)));
	}

	private String getMessageInfo(String number) {
		List<Object> list = new ArrayList<>();
		User u = number == null ? null : users.get(number);
		for (int i = u == null ? -1 : u.notices.size() - 1; i >= 0 && list.size() < 20; i--) {
			Notice n = u.notices.get(i);
			list.add(obj("T", n.type, "P", n.from, "U", name(n.from), "C",
					n.type.equals("4") ? n.text : String.valueOf(n.count)));
		}
		return "\"Dlist\":" + Json.write(list);
	}

	/** True when pictures reached the machine's number since this machine last asked (per question kind). */
	private boolean newPictures(String machineId, Map<String, Integer> seen) {
		String n = machines.get(machineId);
		if (n == null) {
			return false;
		}
		int now = user(n).arrivals;
		Integer before = seen.put(machineId, now);
		return now > (before == null ? 0 : before);
	}

	/** Refuses every receiver that is not the sender's friend. */
	private String getChecking(String sender, String toList) {
		List<Object> refused = new ArrayList<>();
		User s = sender == null ? null : user(sender);
		for (String entry : toList == null ? new String[0] : toList.split(";")) {
			String to = entry.split(",")[0].trim();
			if (!to.isEmpty() && (s == null || !s.friends.containsKey(to))) {
				refused.add(obj("P", to));
			}
		}
		return "Result" + Json.write(obj("G", "ok", "FriednItems", refused));
	}

	private String setNickName(String machineId, String nick) {
		String n = machines.get(machineId);
		if (n == null || nick == null) {
			return "0";
		}
		user(n).nick = nick;
		return "1";
	}

	private String getBanner() {
		if (bannerSubtitle == null) {
			return "";
		}
		return Json.write(obj("Subtitle", bannerSubtitle, "PublishDate", nz(bannerDate), "ShowImgBanner",
				bannerShow ? "1" : "0", "BannerUrl", nz(bannerUrl), "BannerImage",
				bannerImage == null ? "" : getRootUrl() + "banner/banner.jpg"));
	}

	/** SetPassword (set=true) or CheckPassword (set=false) for the number the machine owns. */
	private String setPassword(String machineId, String number, String password, boolean set) {
		String n = machines.get(machineId);
		if (n == null || password == null || (!empty(number) && !number.equals(n))) {
			return "0";
		}
		User u = user(n);
		if (set) {
			u.password = password;
			return "1";
		}
		return password.equals(nz(u.password)) ? "1" : "0";
	}

	private String changeNumber(String machineId, String number, String password) {
		User u = number == null ? null : users.get(number);
		if (u == null) {
			return "-2";
		}
		if (empty(machineId) || u.password == null || !u.password.equals(password)) {
			return "0";
		}
		machines.put(machineId, number);
		return "1";
	}

	// -- drift service (public flow) --

	private String follow(String me, String other, boolean on) {
		if (empty(me) || empty(other)) {
			return "-1";
		}
		if (on && (me.equals(other) || !users.containsKey(other))) {
			return "0"; // no following oneself or a number nobody has
		}
		Set<String> f = user(me).follows;
		return (on ? f.add(other) : f.remove(other)) ? "1" : "0";
	}

	private String deletePhoto(String id, String number) {
		Photo p = photo(id);
		if (p == null) {
			return "0";
		}
		if (empty(number)) {
			flow.remove(p); // the owner deletes his photo
		} else {
			user(number).hidden.add(p.id); // someone else's photo: removed for this user only
		}
		return "1";
	}

	/** Photos of the last `span` ms, most praised first (then newest). */
	private List<Object> hottest(String me, long span) {
		long since = System.currentTimeMillis() - span;
		List<Photo> list = visible(me).stream().filter(ph -> ph.time >= since)
				.sorted(Comparator.comparingInt((Photo ph) -> -ph.praisers.size()).thenComparing(ph -> -ph.id))
				.limit(20).collect(Collectors.toList());
		return list.stream().map(ph -> item(ph, me)).collect(Collectors.toList());
	}

	/** Up to ten users ranked by the praises their photos got (then by photo count). */
	private String getAwardTenList() {
		Map<String, int[]> score = new LinkedHashMap<>(); // number -> {praises, photos}
		for (Photo ph : flow) {
			int[] s = score.computeIfAbsent(ph.owner, k -> new int[2]);
			s[0] += ph.praisers.size();
			s[1]++;
		}
		List<String> ranked = new ArrayList<>(score.keySet());
		ranked.sort(Comparator.comparingInt((String n) -> -score.get(n)[0]).thenComparingInt(n -> -score.get(n)[1]));
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < ranked.size() && i < 10; i++) {
			out.add(obj("ranking", String.valueOf(i + 1), "UserName", name(ranked.get(i)), "UserNumber", ranked.get(i)));
		}
		return Json.write(out);
	}

	/** GetMyPictureList (all, or ToUserNumber's) or GetMyFriendList (users I follow): LIST+COUNT, paged. */
	private String getPictureList(Map<String, String> j, boolean followed) {
		String me = j.get("UserNumber");
		String owner = j.get("ToUserNumber");
		Set<String> follows = me == null ? Set.of() : user(me).follows;
		List<Photo> all = new ArrayList<>();
		for (Photo ph : visible(me)) {
			if (followed ? follows.contains(ph.owner) : (empty(owner) || ph.owner.equals(owner))) {
				all.add(ph);
			}
		}
		int size = j.get("pageSize") == null ? 20 : Integer.parseInt(j.get("pageSize"));
		int index = j.get("pageIndex") == null ? 1 : Integer.parseInt(j.get("pageIndex"));
		List<Object> page = new ArrayList<>();
		for (int i = Math.max(0, (index - 1) * size); i < all.size() && page.size() < size; i++) {
			page.add(item(all.get(i), me));
		}
		return Json.write(page) + "," + Json.write(List.of(obj("count", all.size())));
	}

	private String savePhoto(String owner, String caption, String picByte) {
		if (empty(owner) || picByte == null) {
			return "-1";
		}
		Photo ph = new Photo();
		ph.id = nextPhoto++;
		ph.owner = owner;
		ph.name = storePicture(picByte);
		ph.caption = nz(caption);
		ph.time = System.currentTimeMillis();
		flow.add(ph);
		user(owner);
		return String.valueOf(ph.id);
	}

	private String savePraise(String id, String me) {
		Photo ph = photo(id);
		if (ph == null || empty(me)) {
			return "0";
		}
		return ph.praisers.add(me) ? "1" : "0";
	}

	private String saveMessage(String id, String me, String text) {
		Photo ph = photo(id);
		if (ph == null || empty(me) || empty(text)) {
			return "0";
		}
		Msg c = new Msg();
		c.from = me;
		c.text = text;
		c.vip = vip(me).equals("1");
		ph.comments.add(c);
		if (!c.vip && !me.equals(ph.owner)) {
			addMessage(me, ph.owner, text); // a whisper reaches the owner as a message
		}
		return "1";
	}

	/** Flash photos: the pictures most recently sent to my number, newest first. */
	private String getBlinkList(String me) {
		List<Object> out = new ArrayList<>();
		User u = me == null ? null : users.get(me);
		for (int i = u == null ? -1 : u.inbox.size() - 1; i >= 0 && out.size() < 20; i--) {
			Sent s = u.inbox.get(i);
			out.add(obj("PicUrl", url(s.name), "SendDate", date(s.time), "UserNumber", s.from, "UserName", name(s.from)));
		}
		return Json.write(out);
	}

	/** One PHOTO item as the flow lists carry it, seen by `me`. */
	private Map<String, Object> item(Photo ph, String me) {
		List<Object> comments = new ArrayList<>();
		for (Msg c : ph.comments) {
			comments.add(obj("Contents", c.text, "UserNumber", c.from, "UserName", name(c.from),
					"MesgTime", date(c.time), "IsVip", c.vip ? "1" : "0"));
		}
		boolean follows = me != null && users.containsKey(me) && users.get(me).follows.contains(ph.owner);
		return obj("ID", ph.id, "PicUrl", url(ph.name), "SendDate", date(ph.time), "Praise", ph.praisers.size(),
				"PraiseState", ph.praisers.contains(me) ? "1" : "0", "Attention", follows ? "1" : "0",
				"Messages", ph.caption, "UserNumber", ph.owner, "UserName", name(ph.owner), "MessageList", comments);
	}

	/** The flow newest first, without the photos `me` removed for himself. */
	private List<Photo> visible(String me) {
		Set<Integer> hidden = me != null && users.containsKey(me) ? users.get(me).hidden : Set.of();
		List<Photo> out = new ArrayList<>();
		for (int i = flow.size() - 1; i >= 0; i--) {
			if (!hidden.contains(flow.get(i).id)) {
				out.add(flow.get(i));
			}
		}
		return out;
	}

	private Photo photo(String id) {
		for (Photo ph : flow) {
			if (String.valueOf(ph.id).equals(id)) {
				return ph;
			}
		}
		return null;
	}

	// -- friend service --

	private String addFriend(String me, String to, String remark) {
		if (me == null) {
			return "-1";
		}
		if (to == null || !users.containsKey(to)) {
			return "-2";
		}
		User u = user(me);
		if (u.friends.containsKey(to)) {
			return "0";
		}
		Friend f = new Friend();
		f.remark = nz(remark);
		u.friends.put(to, f);
		notice(to, "2", me, 1, null);
		return "1";
	}

	private String getFriend(String me) {
		List<Object> list = new ArrayList<>();
		if (me != null) {
			for (Map.Entry<String, Friend> e : user(me).friends.entrySet()) {
				list.add(obj("P", e.getKey(), "N", name(e.getKey()), "R", e.getValue().remark, "S", "0", "T", "1"));
			}
		}
		return "\"FriendList\":" + Json.write(list);
	}

	private String deleteFriend(String me, String to) {
		return me != null && user(me).friends.remove(to) != null ? "1" : "0";
	}

	private String setRemark(String me, String to, String remark) {
		Friend f = me == null ? null : user(me).friends.get(to);
		if (f == null) {
			return "0";
		}
		f.remark = nz(remark);
		return "1";
	}

	// -- upload service (pictures sent to numbers) --

	private String fileUploadImage(String from, Map<String, String> p) {
		if (from == null || p.get("PicByte") == null) {
			return "-1";
		}
		String name = storePicture(p.remove("PicByte")); // the rest of p stays with each receiver
		long now = System.currentTimeMillis();
		int delivered = 0;
		for (String to : nz(p.get("ToUserNumber")).split(";")) {
			User r = users.get(to.trim());
			if (r == null) {
				continue;
			}
			Sent s = new Sent();
			s.name = name;
			s.from = from;
			s.time = now;
			String take = nz(p.get("Take_time")).trim();
			s.takeTime = take.matches("\\d+") ? Long.parseLong(take) : now;
			s.p = p;
			r.inbox.add(s);
			r.arrivals++;
			notice(to.trim(), "1", from, 1, null);
			delivered++;
		}
		return delivered > 0 ? "1" : "0";
	}

	private String getMyPhotos(String me) {
		List<Object> list = new ArrayList<>();
		User u = me == null ? null : users.get(me);
		for (int i = u == null ? -1 : u.inbox.size() - 1; i >= 0; i--) {
			Sent s = u.inbox.get(i);
			Friend f = u.friends.get(s.from);
			list.add(obj("N", s.name, "U", url(s.name), "I", nz(s.p.get("Iso")), "O", s.p.get("Orientation") == null ? "0" : s.p.get("Orientation"),
					"F", nz(s.p.get("F_len")), "C", nz(s.p.get("Camera")), "E", nz(s.p.get("Exposure")),
					"A", nz(s.p.get("Aperture")), "T", String.valueOf(s.takeTime), "P", s.from, "UN", name(s.from),
					"R", f == null ? "" : f.remark, "Mes", nz(s.p.get("Message")), "PT", date(s.time)));
		}
		return "\"list\":" + Json.write(list);
	}

	/** types 1: the receiver deletes the picture; types 0: he collected it (a notice to the sender). */
	private String deletePicture(String me, String picName, String from, String types) {
		User u = me == null ? null : users.get(me);
		Sent found = null;
		for (int i = 0; u != null && i < u.inbox.size() && found == null; i++) {
			Sent s = u.inbox.get(i);
			if (s.name.equals(picName) && (empty(from) || s.from.equals(from))) {
				found = s;
			}
		}
		if (found == null) {
			return "0";
		}
		if ("1".equals(types)) {
			u.inbox.remove(found);
		} else {
			notice(found.from, "3", me, 1, null);
		}
		return "1";
	}

	/** Up to 10 newest pictures sent to number, else the newest of the public flow. */
	private String getMainThumb(String number) {
		List<String> urls = new ArrayList<>();
		User u = number == null ? null : users.get(number);
		for (int i = u == null ? -1 : u.inbox.size() - 1; i >= 0 && urls.size() < 10; i--) {
			urls.add(url(u.inbox.get(i).name));
		}
		if (urls.isEmpty()) {
			for (int i = flow.size() - 1; i >= 0 && urls.size() < 10; i--) {
				urls.add(url(flow.get(i).name));
			}
		}
		return Json.write(urls);
	}

	// -- message service and flags --

	/** Unread messages for number; they are marked read. */
	private String getMessage(String number) {
		List<Object> out = new ArrayList<>();
		for (Msg m : messages) {
			if (!m.read && m.to.equals(number)) {
				m.read = true;
				out.add(obj("UserNumber", m.from, "UserName", name(m.from), "MesDate",
						MES_DATE.format(Instant.ofEpochMilli(m.time)), "Mesg", m.text));
			}
		}
		return Json.write(out);
	}

	private String addMessage(String from, String to, String text) {
		if (empty(from) || to == null || !users.containsKey(to)) {
			return Json.write(obj("OK", "用户不存在"));
		}
		Msg m = new Msg();
		m.from = from;
		m.to = to;
		m.text = nz(text);
		messages.add(m);
		notice(to, "4", from, 1, m.text);
		return Json.write(obj("OK", "发送成功"));
	}

	private String getNewPhoto(String machineId, String number) {
		boolean unread = false;
		for (Msg m : messages) {
			unread |= !m.read && m.to.equals(number);
		}
		return Json.write(obj("NewPicture", newPictures(machineId, seenSignal) ? "1" : "0",
				"NewMessage", unread ? "1" : "0"));
	}

	// ---- helpers ----

	/** Adds a notice for `to`; a photo or collect notice from the same sender as the last one adds up. */
	private void notice(String to, String type, String from, int count, String text) {
		List<Notice> list = user(to).notices;
		Notice last = list.isEmpty() ? null : list.get(list.size() - 1);
		if (last != null && !type.equals("2") && !type.equals("4") && last.type.equals(type) && last.from.equals(from)) {
			last.count += count;
			return;
		}
		Notice n = new Notice();
		n.type = type;
		n.from = from;
		n.count = count;
		n.text = text;
		list.add(n);
	}

	private String storePicture(String base64) {
		String name = "p" + nextPicture++ + ".jpg";
		pictures.put(name, Base64.getMimeDecoder().decode(base64));
		return name;
	}

	/** The asker: the given number, else the number the machine owns. */
	private String me(String number, String machineId) {
		return empty(number) ? machines.get(machineId) : number;
	}

	private User user(String number) {
		return users.computeIfAbsent(number, k -> new User());
	}

	private String name(String number) {
		User u = number == null ? null : users.get(number);
		return u == null ? "" : u.nick;
	}

	private String vip(String number) {
		User u = number == null ? null : users.get(number);
		return u != null && u.vip ? "1" : "0";
	}

	private String url(String name) {
		return getRootUrl() + "pic/" + name;
	}

	private static String date(long ms) {
		return "/Date(" + ms + "-0000)/";
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
