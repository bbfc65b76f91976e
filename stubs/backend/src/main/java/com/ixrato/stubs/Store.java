package com.ixrato.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The backend stand-in's in-memory store and its endpoints: seeded from data.json, then kept up
 * to date by the requests (views, likes, comments, messages, phones, tokens, wallets, referral
 * and redeem codes, ad clicks, notification events). Nothing is written back to the file.
 *
 * Each endpoint takes the request's parameters and answers a JSON object in the shape the app's
 * parsers read: {"status":"ok", ...} or {"status":"error","errormsg":"..."}.
 */
public class Store {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final Broker mBroker;
    private final SecureRandom mRandom = new SecureRandom();

    // seeded from the data file
    private final JsonObject mApp;
    private final JsonObject mWalletRules;
    private final List<JsonObject> mNews;
    private final List<JsonObject> mThoughts;
    private final List<JsonObject> mTopics;
    private final List<JsonObject> mBuses;
    private final List<JsonObject> mShops;
    private final List<JsonObject> mOffers;
    private final List<JsonObject> mBanners;
    private final List<JsonObject> mAdvertisers;
    private final List<JsonObject> mAds;
    private final JsonObject mContactCategories;
    private final List<JsonObject> mContacts;
    private final List<JsonObject> mJobs;
    /** comments by "news:<id>" or "thought:<id>", messages in order of messageid */
    private final Map<String, List<JsonObject>> mComments = new HashMap<>();
    private final List<JsonObject> mMessages;
    /** ad id -> date -> clicks */
    private final Map<String, TreeMap<String, Integer>> mAdClicks = new HashMap<>();

    // kept from the requests
    /** "<kind>:<id>" -> phones that viewed it (kinds news, offer, ad, job) */
    private final Map<String, Set<String>> mViews = new HashMap<>();
    /** news id -> phones that like it */
    private final Map<String, Set<String>> mLikes = new HashMap<>();
    /** phone_uuid -> the details it last sent with PROCESS_PHONE or storeToken.php */
    private final Map<String, JsonObject> mPhones = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Double> mWallets = new HashMap<>();
    private final Map<String, List<JsonObject>> mTransactions = new HashMap<>();
    private final Map<String, List<JsonObject>> mRedeemCodes = new HashMap<>();
    private final Map<String, String> mReferralCodes = new HashMap<>();
    private final Map<String, String> mReferralOwners = new HashMap<>();
    /** phone that installed with a code -> that code */
    private final Map<String, String> mReferralUses = new HashMap<>();
    private final List<JsonObject> mNotificationEvents = new ArrayList<>();
    /** phone -> how many ads getAd.php has handed it, to go round the ads */
    private final Map<String, Integer> mAdTurns = new HashMap<>();

    private final Map<String, Function<Map<String, String>, JsonObject>> mEndpoints = new HashMap<>();
    private final Set<String> mActionPaths = new HashSet<>();

    /** A request the backend turns down; its message becomes the errormsg. */
    private static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    public Store(File dataFile, Broker broker) throws IOException {
        mBroker = broker;
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mApp = data.getAsJsonObject("app");
        mWalletRules = data.getAsJsonObject("wallet");
        mNews = list(data, "news");
        mThoughts = list(data, "thoughts");
        mTopics = list(data, "discussion_topics");
        mMessages = list(data, "messages");
        mBuses = list(data, "buses");
        mShops = list(data, "shops");
        mOffers = list(data, "offers");
        mBanners = list(data, "banners");
        mAdvertisers = list(data, "advertisers");
        mAds = list(data, "ads");
        mContactCategories = data.getAsJsonObject("contact_categories");
        mContacts = list(data, "contacts");
        mJobs = list(data, "jobs");
        for (JsonObject c : list(data, "news_comments")) {
            comments("news", c.get("news_id").getAsString()).add(strip(c, "news_id"));
        }
        for (JsonObject c : list(data, "thought_comments")) {
            comments("thought", c.get("thought_id").getAsString()).add(strip(c, "thought_id"));
        }
        for (JsonObject ad : mAds) {
            TreeMap<String, Integer> clicks = new TreeMap<>();
            for (JsonElement log : ad.getAsJsonArray("click_logs")) {
                JsonObject l = log.getAsJsonObject();
                clicks.put(l.get("created").getAsString(), l.get("click_count").getAsInt());
            }
            mAdClicks.put(ad.get("ad_id").getAsString(), clicks);
        }
        registerEndpoints();
    }

    private void registerEndpoints() {
        on("ServiceNews", "GET_NEWS_FOR_APP", this::getNews);
        on("ServiceNews", "GET_NEWS_DETAIL", this::getNewsDetail);
        on("ServiceNews", "UPDATE_VIEW_COUNT", this::updateNewsViewCount);
        on("ServiceNews", "GET_COMMENTS_FOR_APP", p -> getComments("news", newsItem(p).get("id").getAsString()));
        on("ServiceNews", "ADD_COMMENT", p -> addComment("news", newsItem(p).get("id").getAsString(), p));
        on("webservices/newslike.php", null, this::likeNews);
        on("webservices/getNewsLiked.php", null, this::isNewsLiked);

        on("ServiceThought", "GET_THOUGHTS_FOR_APP", p -> ok("response", array(mThoughts)));
        on("ServiceThought", "GET_THOUGHT_DETAILS", p -> ok("response", thought(p).deepCopy()));
        on("ServiceThought", "GET_COMMENTS_FOR_APP", p -> getComments("thought", thought(p).get("id").getAsString()));
        on("ServiceThought", "ADD_COMMENT", p -> addComment("thought", thought(p).get("id").getAsString(), p));

        on("ServiceDiscussion", "GET_DISCUSSION_TOPICS", p -> ok("response", array(mTopics)));
        on("ServiceDiscussion", "GET_DISCUSSED_MSGS", this::getMessages);
        on("ServiceDiscussion", "ADD_MSG", this::addMessage);

        on("ServiceBus", "GET_ON_BUSES", this::getBuses);

        on("ServiceOffer", "GET_APP_OFFER", this::getOffers);
        on("ServiceOffer", "LOG_OFFER_VIEW", this::logOfferView);
        on("ServiceShop", "GET_SHOPS_FOR_APP", p -> ok("response", array(mShops)));
        on("ServiceBanner", "GET_BANNERS_FOR_APP", p -> ok("response", array(mBanners)));

        on("ServiceAppUpdate", "GET_LATEST_VERSION", p -> {
            JsonObject result = ok();
            result.add("app_vc", mApp.get("app_vc"));
            result.add("new_updates", mApp.get("new_updates"));
            return result;
        });
        on("ServicePhone", "PROCESS_PHONE", this::processPhone);
        on("webservices/storeToken.php", null, this::storeToken);
        on("webservices/updateNotificationClickSwipeCount.php", null, this::notificationEvent);

        on("ServiceWallet", "GET_WALLET_DETAILS", this::getWallet);
        on("ServiceWallet", "GENERATE_REDEEM_CODE", this::generateRedeemCode);
        on("ServiceRefer", "GET_REFERRAL_CODE", p -> ok("referral_code", referralCode(phone(p))));
        on("ServiceRefer", "MARK_REFERRAL_CODE_USED", this::markReferralCodeUsed);

        on("webservices/getJobsList.php", null, p -> ok("response", array(mJobs)));
        on("webservices/getJobDetail.php", null, p -> ok("response",
                find(mJobs, "job_id", need(p, "job_id"), "job").deepCopy()));
        on("webservices/updateViewCount.php", null, this::updateViewCount);

        on("webservices/getAllAdvertises.php", null, p -> adList(null));
        on("webservices/getAdvertisersAds.php", null, p -> adList(
                find(mAdvertisers, "advertiser_id", need(p, "advertiser_id"), "advertiser")));
        on("webservices/getAd.php", null, this::getAd);
        on("webservices/getAdDetails.php", null, this::getAdDetails);
        on("webservices/getAdClickLogs.php", null, this::getAdClickLogs);
        on("webservices/loginAdvertiser.php", null, this::loginAdvertiser);

        on("webservices/getContacts.php", null, this::getContacts);
    }

    private void on(String path, String action, Function<Map<String, String>, JsonObject> endpoint) {
        if (action == null) {
            mEndpoints.put(path, endpoint);
        } else {
            mActionPaths.add(path);
            mEndpoints.put(path + "#" + action, endpoint);
        }
    }

    /**
     * Answers a request to path (without the leading "/"); null when there is no such endpoint.
     */
    public JsonObject call(String path, Map<String, String> p) {
        Function<Map<String, String>, JsonObject> endpoint = mEndpoints.get(path);
        if (endpoint == null && mActionPaths.contains(path)) {
            String action = p.get("action");
            endpoint = mEndpoints.get(path + "#" + action);
            if (endpoint == null) {
                return error(action == null ? "action missing" : "unknown action " + action);
            }
        }
        if (endpoint == null) {
            return null;
        }
        try {
            return endpoint.apply(p);
        } catch (Refusal refusal) {
            return error(refusal.getMessage());
        }
    }

    /** The running buses, with their routes, for the GPS devices. */
    public List<JsonObject> runningBuses() {
        List<JsonObject> buses = new ArrayList<>();
        for (JsonObject bus : mBuses) {
            if (bus.get("on").getAsBoolean()) {
                buses.add(bus);
            }
        }
        return buses;
    }

    /** A few lines for a person who opens "/" in a browser. */
    public String summary() {
        int comments = 0;
        for (List<JsonObject> list : mComments.values()) {
            comments += list.size();
        }
        return "Backend stand-in for the app is running.\n"
                + "phones: " + mPhones.size() + ", push tokens: " + mTokens.size() + "\n"
                + "comments: " + comments + ", discussion messages: " + mMessages.size() + "\n"
                + "referral codes: " + mReferralCodes.size() + ", used: " + mReferralUses.size()
                + ", redeem codes: " + mRedeemCodes.values().stream().mapToInt(List::size).sum() + "\n"
                + "notification events: " + mNotificationEvents.size() + "\n";
    }

    // ---- news

    private JsonObject getNews(Map<String, String> p) {
        String type = p.get("news_type");
        if (type != null && !type.isEmpty() && mNews.stream().noneMatch(n -> type.equals(n.get("news_type").getAsString()))) {
            throw new Refusal("unknown news_type " + type);
        }
        JsonArray response = new JsonArray();
        for (JsonObject news : mNews) {
            if (type == null || type.isEmpty() || type.equals(news.get("news_type").getAsString())) {
                response.add(strip(news, "news_type"));
            }
        }
        return ok("response", response);
    }

    private JsonObject newsItem(Map<String, String> p) {
        return find(mNews, "id", need(p, "news_id"), "news");
    }

    private JsonObject getNewsDetail(Map<String, String> p) {
        return ok("response", strip(newsItem(p), "news_type"));
    }

    private JsonObject updateNewsViewCount(Map<String, String> p) {
        String id = newsItem(p).get("id").getAsString();
        return ok("view_count", view("news", id, phone(p)));
    }

    private JsonObject likeNews(Map<String, String> p) {
        String id = newsItem(p).get("id").getAsString();
        String phone = phone(p);
        String value = need(p, "value");
        Set<String> likes = mLikes.computeIfAbsent(id, k -> new HashSet<>());
        if ("1".equals(value)) {
            likes.add(phone);
        } else if ("0".equals(value)) {
            likes.remove(phone);
        } else {
            throw new Refusal("value must be 1 (like) or 0 (unlike)");
        }
        return ok("like_count", likes.size());
    }

    private JsonObject isNewsLiked(Map<String, String> p) {
        String id = newsItem(p).get("id").getAsString();
        boolean liked = mLikes.getOrDefault(id, Set.of()).contains(phone(p));
        return ok("isNewsLiked", String.valueOf(liked));
    }

    // ---- comments (news and thoughts)

    private List<JsonObject> comments(String kind, String id) {
        return mComments.computeIfAbsent(kind + ":" + id, k -> new ArrayList<>());
    }

    private JsonObject getComments(String kind, String id) {
        return ok("response", array(comments(kind, id)));
    }

    private JsonObject addComment(String kind, String id, Map<String, String> p) {
        JsonObject comment = new JsonObject();
        comment.addProperty("comment_by", need(p, "user_name"));
        comment.addProperty("comment_text", need(p, "comment"));
        comment.addProperty("created", now(DATE_TIME));
        comments(kind, id).add(comment);
        return ok("response", comment.deepCopy());
    }

    // ---- thoughts

    private JsonObject thought(Map<String, String> p) {
        return find(mThoughts, "id", need(p, "thought_id"), "thought");
    }

    // ---- discussions

    private JsonObject topic(String id) {
        return find(mTopics, "topicid", id, "discussion topic");
    }

    private JsonObject getMessages(Map<String, String> p) {
        String topicId = topic(need(p, "topic_id")).get("topicid").getAsString();
        JsonArray response = new JsonArray();
        for (JsonObject message : mMessages) {
            if (topicId.equals(message.get("topicid").getAsString())) {
                response.add(message.deepCopy());
            }
        }
        return ok("response", response);
    }

    /** Stores the message and publishes it on MQTT on its topic's id, where the app listens. */
    private JsonObject addMessage(Map<String, String> p) {
        String topicId = topic(need(p, "discussion_topic_id")).get("topicid").getAsString();
        String text = need(p, "message_text");
        String by = need(p, "message_by");
        int lastId = mMessages.isEmpty() ? 0 : mMessages.get(mMessages.size() - 1).get("messageid").getAsInt();
        JsonObject message = new JsonObject();
        message.addProperty("messageid", lastId + 1);
        message.addProperty("topicid", topicId);
        message.addProperty("text", text);
        message.addProperty("msgBy", by);
        message.addProperty("created", now(DATE_TIME));
        mMessages.add(message);
        mBroker.publish(topicId, message.toString());
        return ok("response", message.deepCopy());
    }

    // ---- buses

    private JsonObject getBuses(Map<String, String> p) {
        JsonArray response = new JsonArray();
        for (JsonObject bus : runningBuses()) {
            response.add(strip(bus, "on", "speed_kmh", "route"));
        }
        return ok("response", response);
    }

    // ---- offers, shops

    private JsonObject getOffers(Map<String, String> p) {
        String shopId = p.get("shop_id");
        if (shopId != null && !shopId.isEmpty()) {
            find(mShops, "shopid", shopId, "shop");
        }
        JsonArray response = new JsonArray();
        for (JsonObject offer : mOffers) {
            if (shopId == null || shopId.isEmpty() || shopId.equals(offer.get("shopid").getAsString())) {
                // an offer carries its shop's name, address and number
                JsonObject shop = find(mShops, "shopid", offer.get("shopid").getAsString(), "shop");
                JsonObject o = offer.deepCopy();
                o.add("shopName", shop.get("shopName"));
                o.add("address", shop.get("address"));
                o.add("mobileNumber", shop.get("mobileNumber"));
                response.add(o);
            }
        }
        return ok("response", response);
    }

    private JsonObject logOfferView(Map<String, String> p) {
        String id = find(mOffers, "offerid", need(p, "offer_id"), "offer").get("offerid").getAsString();
        return ok("view_count", view("offer", id, phone(p)));
    }

    // ---- phones, tokens, notification events

    private JsonObject processPhone(Map<String, String> p) {
        String phone = phone(p);
        JsonObject details = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!"action".equals(e.getKey())) {
                details.addProperty(e.getKey(), e.getValue());
            }
        }
        details.addProperty("last_seen", now(DATE_TIME));
        mPhones.put(phone, details);
        if (p.get("phone_token") != null && !p.get("phone_token").isEmpty()) {
            mTokens.put(phone, p.get("phone_token"));
        }
        return ok();
    }

    private JsonObject storeToken(Map<String, String> p) {
        String phone = phone(p);
        mTokens.put(phone, need(p, "phone_token"));
        if (!mPhones.containsKey(phone)) {
            JsonObject details = new JsonObject();
            for (Map.Entry<String, String> e : p.entrySet()) {
                details.addProperty(e.getKey(), e.getValue());
            }
            details.addProperty("last_seen", now(DATE_TIME));
            mPhones.put(phone, details);
        }
        return ok();
    }

    /** Records a click or a swipe on a notification, with everything the app sent about it. */
    private JsonObject notificationEvent(Map<String, String> p) {
        String phone = phone(p);
        String event = need(p, "event");
        if (!"clicked".equals(event) && !"swiped".equals(event)) {
            throw new Refusal("event must be clicked or swiped");
        }
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            record.addProperty(e.getKey(), e.getValue());
        }
        record.addProperty("phone_uuid", phone);
        record.addProperty("created", now(DATE_TIME));
        mNotificationEvents.add(record);
        return ok();
    }

    // ---- wallet, referral

    private double balance(String phone) {
        return mWallets.computeIfAbsent(phone, k -> mWalletRules.get("start_amount").getAsDouble());
    }

    private void credit(String phone, double amount, String reason) {
        mWallets.put(phone, balance(phone) + amount);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("amount", money(amount));
        transaction.addProperty("reason", reason);
        transaction.addProperty("created", now(DATE_TIME));
        mTransactions.computeIfAbsent(phone, k -> new ArrayList<>()).add(transaction);
    }

    private JsonObject getWallet(Map<String, String> p) {
        String phone = phone(p);
        JsonObject result = ok("wallet_amount", money(balance(phone)));
        result.addProperty("minimum_redeem_amount", money(mWalletRules.get("minimum_redeem_amount").getAsDouble()));
        if ("true".equals(p.get("get_transactions"))) {
            result.add("transactions", array(mTransactions.getOrDefault(phone, List.of())));
        }
        return result;
    }

    /** Redeems the whole balance when it reaches the minimum; the code is kept for the phone. */
    private JsonObject generateRedeemCode(Map<String, String> p) {
        String phone = phone(p);
        String name = need(p, "customer_name");
        String mobile = need(p, "mobile_no");
        String email = need(p, "email");
        double amount = balance(phone);
        double minimum = mWalletRules.get("minimum_redeem_amount").getAsDouble();
        if (amount < minimum) {
            throw new Refusal("A balance of at least " + money(minimum) + " is needed to redeem");
        }
        String code = String.format(Locale.ROOT, "RD%06d", mRandom.nextInt(1000000));
        JsonObject redeem = new JsonObject();
        redeem.addProperty("redeem_code", code);
        redeem.addProperty("amount", money(amount));
        redeem.addProperty("customer_name", name);
        redeem.addProperty("mobile_no", mobile);
        redeem.addProperty("email", email);
        redeem.addProperty("created", now(DATE_TIME));
        mRedeemCodes.computeIfAbsent(phone, k -> new ArrayList<>()).add(redeem);
        credit(phone, -amount, "redeem " + code);
        JsonObject result = ok("redeem_code", code);
        result.addProperty("wallet_amount", money(balance(phone)));
        return result;
    }

    private String referralCode(String phone) {
        return mReferralCodes.computeIfAbsent(phone, k -> {
            String code = String.format(Locale.ROOT, "AJ%04d", 1001 + mReferralCodes.size());
            mReferralOwners.put(code, phone);
            return code;
        });
    }

    /** A new install reports the code it came with; the code's owner is credited once. */
    private JsonObject markReferralCodeUsed(Map<String, String> p) {
        String phone = phone(p);
        String code = need(p, "referral_code").trim().toUpperCase(Locale.ROOT);
        String owner = mReferralOwners.get(code);
        if (owner == null) {
            throw new Refusal("unknown referral code " + code);
        }
        if (owner.equals(phone)) {
            throw new Refusal("a phone cannot use its own referral code");
        }
        String used = mReferralUses.get(phone);
        if (used != null) {
            if (used.equals(code)) {
                return ok("referral_code", code);
            }
            throw new Refusal("this phone has already used referral code " + used);
        }
        mReferralUses.put(phone, code);
        credit(owner, mWalletRules.get("referral_credit").getAsDouble(), "referral " + phone);
        return ok("referral_code", code);
    }

    // ---- views of ads and jobs

    private JsonObject updateViewCount(Map<String, String> p) {
        String kind = need(p, "update_for");
        String id = need(p, "update_id");
        if ("ad".equals(kind)) {
            find(mAds, "ad_id", id, "ad");
        } else if ("job".equals(kind)) {
            find(mJobs, "job_id", id, "job");
        } else {
            throw new Refusal("update_for must be ad or job");
        }
        return ok("view_count", view(kind, id, phone(p)));
    }

    // ---- ads and advertisers

    /** The shape AJAd.generateAdWithImages reads: every image, view and click counts. */
    private JsonObject ad3(JsonObject ad) {
        JsonObject o = strip(ad, "advertiser_id", "shareLink", "click_logs");
        String id = ad.get("ad_id").getAsString();
        o.addProperty("ad_view_count", ad.get("ad_view_count").getAsInt() + mViews.getOrDefault("ad:" + id, Set.of()).size());
        o.addProperty("ad_click_count", mAdClicks.get(id).values().stream().mapToInt(Integer::intValue).sum());
        return o;
    }

    private JsonObject adList(JsonObject advertiser) {
        JsonArray response = new JsonArray();
        for (JsonObject ad : mAds) {
            if (advertiser == null || advertiser.get("advertiser_id").equals(ad.get("advertiser_id"))) {
                response.add(ad3(ad));
            }
        }
        return ok("response", response);
    }

    /** The next ad for this phone, going round all of them. */
    private JsonObject getAd(Map<String, String> p) {
        if (mAds.isEmpty()) {
            throw new Refusal("no ads");
        }
        String phone = phone(p);
        int turn = mAdTurns.merge(phone, 1, Integer::sum) - 1;
        return ok("response", ad3(mAds.get(turn % mAds.size())));
    }

    /** Opening an ad's details is a click on it, logged by day. */
    private JsonObject getAdDetails(Map<String, String> p) {
        JsonObject ad = find(mAds, "ad_id", need(p, "ad_id"), "ad");
        mAdClicks.get(ad.get("ad_id").getAsString()).merge(now(DATE), 1, Integer::sum);
        // the shape AJAd.generateAdWithOneImage reads: the first image as one path, and
        // the share link
        JsonObject o = strip(ad, "advertiser_id", "click_logs", "ad_view_count");
        o.add("ad_image", ad.getAsJsonArray("ad_image").get(0));
        return ok("response", o);
    }

    private JsonObject getAdClickLogs(Map<String, String> p) {
        JsonObject ad = find(mAds, "ad_id", need(p, "advertise_id"), "ad");
        JsonArray response = new JsonArray();
        for (Map.Entry<String, Integer> day : mAdClicks.get(ad.get("ad_id").getAsString()).entrySet()) {
            JsonObject log = new JsonObject();
            log.addProperty("created", day.getKey());
            log.addProperty("click_count", day.getValue());
            response.add(log);
        }
        return ok("response", response);
    }

    private JsonObject loginAdvertiser(Map<String, String> p) {
        String email = need(p, "email").trim();
        String password = need(p, "password");
        for (JsonObject advertiser : mAdvertisers) {
            if (advertiser.get("email").getAsString().equalsIgnoreCase(email)
                    && advertiser.get("password").getAsString().equals(password)) {
                // the app reads the profile from the top level of the answer
                JsonObject result = ok();
                for (Map.Entry<String, JsonElement> e : strip(advertiser, "password").entrySet()) {
                    result.add(e.getKey(), e.getValue());
                }
                return result;
            }
        }
        throw new Refusal("Invalid email or password");
    }

    // ---- contacts

    private JsonObject getContacts(Map<String, String> p) {
        String category = need(p, "contact_id");
        if (!mContactCategories.has(category)) {
            throw new Refusal("unknown contact_id " + category);
        }
        JsonArray contacts = new JsonArray();
        for (JsonObject contact : mContacts) {
            if (category.equals(contact.get("contact_id").getAsString())) {
                contacts.add(strip(contact, "contact_id"));
            }
        }
        return ok("contacts", contacts);
    }

    // ---- helpers

    /** Counts a view of kind:id by this phone (once per phone) and answers the count. */
    private int view(String kind, String id, String phone) {
        Set<String> phones = mViews.computeIfAbsent(kind + ":" + id, k -> new HashSet<>());
        phones.add(phone);
        return phones.size();
    }

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refusal(name + " is required");
        }
        return value;
    }

    private static String phone(Map<String, String> p) {
        return need(p, "phone_uuid");
    }

    private static JsonObject find(List<JsonObject> list, String key, String id, String what) {
        for (JsonObject item : list) {
            if (item.get(key).getAsString().equals(id)) {
                return item;
            }
        }
        throw new Refusal("no " + what + " with id " + id);
    }

    private static List<JsonObject> list(JsonObject data, String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject item : list) {
            array.add(item.deepCopy());
        }
        return array;
    }

    private static JsonObject strip(JsonObject item, String... keys) {
        JsonObject copy = item.deepCopy();
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    private static JsonObject ok() {
        JsonObject result = new JsonObject();
        result.addProperty("status", "ok");
        return result;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject result = ok();
        result.add(key, value);
        return result;
    }

    private static JsonObject ok(String key, String value) {
        JsonObject result = ok();
        result.addProperty(key, value);
        return result;
    }

    private static JsonObject ok(String key, Number value) {
        JsonObject result = ok();
        result.addProperty(key, value);
        return result;
    }

    public static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", "error");
        result.addProperty("errormsg", message);
        return result;
    }
}
