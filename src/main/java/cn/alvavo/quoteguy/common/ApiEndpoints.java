/*
 * Builds every backend URL once, when the class loads, by appending a fixed path to BASE_URL. All
 * the fields are static final strings, so the "quoteguy.api" system property must be set before
 * this class is first used; later changes to it have no effect. The addresses are grouped by area:
 * static agreement pages, account and app-level calls, car finding, series, follows, dealers and
 * prices, and location or catalogue lists.
 */
package cn.alvavo.quoteguy.common;

/**
 * The backend's addresses. The server is a setting: the system property "quoteguy.api"
 * (default http://localhost:8390/), so that it points at this machine.
 */
public class ApiEndpoints {

    /**
     * The default ends with a slash and every path below starts without one; a property value
     * without a trailing slash would glue the host and the path together.
     */
    public static final String BASE_URL = System.getProperty("quoteguy.api", "http://localhost:8390/");

    /**
     * Plain HTML pages, outside the api/ prefix.
     */
    public static final String AGREEMENT_URL = BASE_URL + "agreement.html";
    public static final String AGREEMENT_NEW_URL = BASE_URL + "agreement_new.html";

    /**
     * Account and app-level calls.
     */
    public static final String LOGIN = BASE_URL + "api/login";
    public static final String VERSION = BASE_URL + "api/version";
    public static final String USER_BEHAVIOUR = BASE_URL + "api/user_behaviour";

    /**
     * Car-finding calls.
     */
    public static final String FIND_INDEX = BASE_URL + "api/find/index";
    public static final String FIND = BASE_URL + "api/find";
    public static final String FIND_CONDITION = BASE_URL + "api/find/condition";
    public static final String FIND_GET_RESULT_DATA = BASE_URL + "api/find/result_data";
    public static final String FIND_GET_CONDITIONS_BRANDS = BASE_URL + "api/find/conditions_brands";

    /**
     * Series lookup, follow and unfollow.
     */
    public static final String GET_SERIES_LIST = BASE_URL + "api/series/list";
    public static final String GET_SERIES = BASE_URL + "api/series";
    public static final String ADD_FOLLOW_SERIES = BASE_URL + "api/series/follow";
    public static final String REMOVE_FOLLOW_SERIES = BASE_URL + "api/series/unfollow";
    public static final String SERIES_PROPERTIES = BASE_URL + "api/series/properties";

    /**
     * Follow-list and browsed-model calls.
     */
    public static final String GET_FOLLOW_LIST = BASE_URL + "api/follow/list";
    public static final String FOLLOW_BROWSE_MODEL = BASE_URL + "api/follow/browse_model";
    public static final String ADD_BROWSE_MODEL = BASE_URL + "api/follow/add_browse_model";
    public static final String UPDATE_BROWSE_MODEL = BASE_URL + "api/follow/update_browse_model";
    public static final String REMOVE_FOLLOW_MODEL = BASE_URL + "api/follow/remove_model";
    public static final String UPDATE_BROWSE_CITY = BASE_URL + "api/follow/update_city";
    public static final String UPDATE_FOLLOW_MODEL = BASE_URL + "api/follow/update_model";
    public static final String ADD_BROWSE_RECOMMEND_CITIES = BASE_URL + "api/follow/add_recommend_cities";

    /**
     * Dealer and ask-price calls.
     */
    public static final String GET_MODEL_DEALER = BASE_URL + "api/dealer/nearest";
    public static final String GET_MODEL_DEALER_LIST = BASE_URL + "api/dealer/list";
    public static final String ASK_PRICE = BASE_URL + "api/ask_price";

    /**
     * City, model and brand catalogue lookups.
     */
    public static final String GET_PROVINCES_CITIES = BASE_URL + "api/provinces_cities";
    public static final String GET_CITY_ID = BASE_URL + "api/city_id";
    public static final String GET_MODEL_LIST = BASE_URL + "api/model/list";
    public static final String GET_BRAND_LIST = BASE_URL + "api/brand/list";
}
