/*
 * Builds request URLs for the app's remote services by joining fixed path fragments and query
 * parameters into strings. Most builders target mainAPI under the "v4/" prefix. The info and
 * search builders use mainAPI without that prefix. The rating, comment and question-posting
 * builders target ADLink instead. Each method only returns a string and performs no request.
 * Argument values are appended as given, so a null argument becomes the literal text "null", and
 * characters such as "&" or spaces reach the URL unchanged; callers that need encoding must apply
 * it before calling.
 */
package ru.elrelix.app;

public class API {

	/* АПИ */
	public static final String BASE = "http://newapi.service.example/method/";
	public static final String HEROKU_BASE = "http://mirror-api.example/method/";
	public static final String titlesSearch = "titles.search";
	public static final String titlesSf = "titles.sf";
	public static final String animeRecent = "titles.list";
	public static final String animeDetails = "titles.info";


    /**
     * Public and non-final, so other code can point the rating, comment and question endpoints
     * elsewhere at runtime; the builders read it on every call.
     */
    public static String ADLink = "http://online.elrelix.com/";

    // Вызов методов
    private static String mainAPI = "https://api.service.example/";
    /**
     * Fragments ending in "?" expect a query string to follow immediately. Those without it are
     * either whole paths or get "?" added by the builder, as the four-argument list method does.
     */
    private static String animeList = "anime.getList";
    private static String animeEpisodes = "anime.getEpisodes";
    private static String animeInfo = "anime/info?";
    private static String animeSearch = "anime/search?";
    private static String animeFullSearch = "anime.getSearchResults?";
    private static String animeChronology = "anime.getChronology?";
    private static String animeBestComments = "anime.getBestcomments?";
    private static String animeComments = "anime.getComments?";
    private static String animeRating = "anime.getRating?";
    private static String animeSetRating = "engine/ajax/rating.php?";
    private static String animeAddComment = "engine/ajax/addcomments.php";
    private static String animeEditComment = "engine/ajax/editcomments.php";
    private static String animeDelComment = "engine/ajax/deletecomments.php?";
    private static String animeCommentsService = "engine/ajax/comm_rating.php?";
    private static String animeRandom = "anime.getRandom";
    private static String animeTorrent = "anime/getTorrents?";
    private static String animeRecommend = "anime.getRecommend?";
    private static String accAuth = "account.doAuth";
    private static String accVKAuth = "account.doVKAuth?";
    private static String accAvatar = "account.getAvatar?";
    private static String animeFavGet = "fav.getAll?";
    private static String animeFavCount = "fav.getCount?";
    private static String animeFavCheck = "fav.Check?";
    private static String animeFavAdd = "fav.Add?";
    private static String animeFavDel = "fav.Delete?";
    private static String askGetQuestions = "ask.getQuestions?";
    private static String askGetTitleQuestions = "ask.getTitleQuestions?";
    private static String askGetRecentQuestions = "ask.getRecentQuestions?";
    private static String askGetPageOfQuestion = "ask.getPageOfQuestion?";
    private static String askAddQuestion = "ask/add/";
    private static String askService = "engine/ajax/askservice.php";
    private static String notifyGetUpdates = "notify.getUpdates?";
    private static String VKVideo = "video.getVk?";
    private static String MWVideo = "video.getMoonwalk?";
    private static String ADCDNVideo = "video.getAdcnd?";
    private static String infoUpdate = "info.getUpdate";
    private static String infoServer = "info.getServer";
    private static String infoUserIsPrivileged = "info.checkUserIsPrivileged?";
    private static String infoDonations = "info.getDonations";

    /**
     * For example, list(20, 1, 3, 0) gives mainAPI +
     * "v4/anime.getList?limit=20&page=1&category=3&sort_by=0". The first parameter has no leading
     * "&" because it directly follows the "?".
     */
    public static String list(Integer limit, Integer page, Integer category, Integer sort_by) {
        String slimit = "limit=" + limit;
        String spage = "&page=" + page;
        String sCategory = "&category=" + category;
        String ssort_by = "&sort_by=" + sort_by;
        return mainAPI + "v4/" + animeList + "?" + slimit + spage + sCategory + ssort_by;
    }

    /**
     * Same endpoint as the four-argument list, with no query string at all.
     */
    public static String list() {
        return mainAPI + 	"v4/" + animeList;
    }

    public static String episodes() {
        return mainAPI + "v4/" + animeEpisodes;
    }

    /**
     * Unlike most builders, this one has no "v4/" prefix, giving mainAPI + "anime/info?id=" + id.
     */
    public static String info(String id) {
        String sId = "id=" + id;
        return mainAPI + animeInfo + sId;
    }

    /**
     * Also has no "v4/" prefix. The query is appended last and unencoded, so a query containing
     * "&" would split into extra parameters.
     */
    public static String search(Integer limit, Integer page, Integer type, String query) {
        String slimit = "limit=" + limit;
        String spage = "&page=" + page;
        String stype = "&type=" + type;
        String squery= "&query=" + query;
        return mainAPI + animeSearch + slimit + spage + stype + squery;
    }

    // Get Favorites
    public static String favGet(Integer page, String user_id, String user_password) {
        String spage = "page=" + page;
        String uid = "&user_id=" + user_id;
        String upass = "&user_password=" + user_password;
        return mainAPI + "v4/" + animeFavGet + spage + uid + upass;
    }

    // Get Favorites Count
    public static String favCount(String user_id, String user_password) {
        String uid = "&user_id=" + user_id;
        String upass = "&user_password=" + user_password;
        return mainAPI + "v4/" + animeFavCount + uid + upass;
    }

    // Check title in Favorites
    public static String favCheck(String id, String user_id, String user_password) {
        String sId = "id=" + id;
        String uid = "&user_id=" + user_id;
        String upass = "&user_password=" + user_password;
        return mainAPI + "v4/" + animeFavCheck + sId + uid + upass;
    }

    // Add title to Favorites
    public static String favAdd(String id, String user_id, String user_password) {
        String sId = "id=" + id;
        String uid = "&user_id=" + user_id;
        String upass = "&user_password=" + user_password;
        return mainAPI + "v4/" + animeFavAdd + sId + uid + upass;
    }

    // Delete title from Favorites
    public static String favDel(String id, String user_id, String user_password) {
        String sId = "id=" + id;
        String uid = "&user_id=" + user_id;
        String upass = "&user_password=" + user_password;
        return mainAPI + "v4/" + animeFavDel + sId + uid + upass;
    }

    public static String chronology(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + animeChronology + sId;
    }

    public static String bestcom(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + animeBestComments + sId;
    }

    public static String getRating(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + animeRating + sId;
    }

    public static String getRandom() {
        return mainAPI + "v4/" + animeRandom;
    }

    /**
     * Returns the target URL only; the matching form body comes from doAuth(login, password).
     */
    public static String doAuth() {
        return mainAPI + "v4/" + accAuth;
    }

    // Form body for a POST to doAuth(), so the credentials stay out of the URL
    public static String doAuth(String login, String password) {
        String slogin = "login=" + login;
        String spassword = "&password=" + password;
        return slogin + spassword;
    }

    public static String doVKAuth(String user_id, String user_password) {
        String suser_id = "user_id=" + user_id;
        String suser_password = "&user_password=" + user_password;
        return mainAPI + "v4/" + accVKAuth + suser_id + suser_password;
    }

    public static String getAccAvatar(String slogin) {
        String username = "username=" + slogin;
        return mainAPI + "v4/" + accAvatar + username;
    }

    public static String getVKVideo() {
        return mainAPI + "v4/" + VKVideo;
    }

    public static String getMWVideo() {
        return mainAPI + "v4/" + MWVideo;
    }

    public static String getADCDNVideo(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + ADCDNVideo + sId;
    }

    /**
     * Goes to ADLink rather than mainAPI, with a fixed skin value; setRating(5, "12") ends in
     * "rating.php?go_rate=5&news_id=12&skin=Elrelix_online".
     */
    public static String setRating(Integer gorate, String news_id) {
        String sRate = "go_rate=" + gorate;
        String sNewsid = "&news_id=" + news_id;
        String sSkin = "&skin=Elrelix_online";
        return ADLink + animeSetRating + sRate + sNewsid + sSkin;
    }

    public static String addComment() {
        return ADLink + animeAddComment;
    }

    public static String editComment() {
        return ADLink + animeEditComment;
    }

    /**
     * The builder passes dle_allow_hash through untouched; it neither produces nor checks it.
     */
    public static String delComment(String id, String dle_allow_hash) {
        String sComid = "id=" + id;
        String sHash = "&dle_allow_hash=" + dle_allow_hash;
        return ADLink + animeDelComment + sComid + sHash;
    }

    /**
     * getComments and getComPages hit the same endpoint; getComPages just leaves out the page
     * parameter.
     */
    public static String getComments(String id, Integer page) {
        String sId = "id=" + id;
        String spage = "&page=" + page;
        return mainAPI + "v4/" + animeComments + sId + spage;
    }

    public static String getComPages(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + animeComments + sId;
    }

    /**
     * getTorrent and getTLinks share the torrent endpoint and differ only in the parameter name,
     * request versus id.
     */
    public static String getTorrent(String request) {
        String sRequest = "request=" + request;
        return mainAPI + "v4/" + animeTorrent + sRequest;
    }

    public static String getTLinks(String id) {
        String sID = "id=" + id;
        return mainAPI + "v4/" + animeTorrent + sID;
    }

    public static String getUpdate() {
        return mainAPI + "v4/" + infoUpdate;
    }

    public static String getServer() {
        return mainAPI + "v4/" + infoServer;
    }

    public static String checkUserIsPrivileged(String user_id) {
        String suser_id = "user_id=" + user_id;
        return mainAPI + "v4/" + infoUserIsPrivileged + suser_id;
    }

    public static String fullSearch() {
        return mainAPI + "v4/" + animeFullSearch;
    }

    public static String getQuestions(Integer page) {
        String sPage = "page=" + page;
        return mainAPI + "v4/" + askGetQuestions + sPage;
    }

    /**
     * The news_id argument is sent under the parameter name id.
     */
    public static String getTitleQuestions(String news_id, Integer page) {
        String sNewsID = "id=" + news_id;
        String sPage = "&page=" + page;
        return mainAPI + "v4/" + askGetTitleQuestions + sNewsID + sPage;
    }

    public static String getRecentQuestions(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + askGetRecentQuestions + sId;
    }

    public static String getPageOfQuestion(String id) {
        String sId = "id=" + id;
        return mainAPI + "v4/" + askGetPageOfQuestion + sId;
    }

    public static String addQuestion() {
        return ADLink + askAddQuestion;
    }

    public static String getAskService() {
        return ADLink + askService;
    }

    /**
     * Uses the same fixed skin value as setRating, but gorate arrives as a String and the target
     * is the comment rating script.
     */
    public static String getCommentsService(String gorate, Integer comm_id) {
        String sRate = "go_rate=" + gorate;
        String id = "&comm_id=" + comm_id;
        String sSkin = "&skin=Elrelix_online";

        return ADLink + animeCommentsService + sRate + id + sSkin;
    }

    /**
     * time is a Long, so a null value yields "timestamp=null". The two-argument overload adds the
     * entries parameter after it.
     */
    public static String getNotifyUpdates(Long time) {
        String time_sign = "timestamp=" + time;
        return mainAPI + "v4/" + notifyGetUpdates + time_sign;
    }

    /**
     * title_array is appended as one string, so the caller must already have joined any list of
     * entries into it.
     */
    public static String getNotifyUpdates(Long time, String title_array) {
        String time_sign = "timestamp=" + time;
        String title_sign = "&entries=" + title_array;
        return mainAPI + "v4/" + notifyGetUpdates + time_sign + title_sign;
    }

    public static String getRecommend(Integer type) {
        String sType = "type=" + type;
        return mainAPI + "v4/" + animeRecommend + sType;
    }

    public static String getDonations() {
        return mainAPI + "v4/" + infoDonations;
    }

}
