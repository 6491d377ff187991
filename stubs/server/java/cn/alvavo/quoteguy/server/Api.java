package cn.alvavo.quoteguy.server;

import cn.alvavo.quoteguy.server.ApiServer.ApiException;
import cn.alvavo.quoteguy.server.ApiServer.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The endpoints of the backend stand-in: each answer is computed from the data, the request and
 * the users, follows and records that earlier requests stored. JSON names are the ones the app's
 * beans read.
 */
class Api {

    private static final int PAGE_SIZE = 10;
    private static final long DAY = 24L * 3600 * 1000;

    static class User { String id, token, cityId, udid; }

    /** A follow of a model in a city; type 1 = followed for price drops, 0 = only browsed. */
    static class Follow { String id, userId, modelId, cityId; int type; long order; }

    final Data data;
    private final ApiServer server;
    private final Map<String, User> users = new HashMap<String, User>();
    private final List<Follow> follows = new ArrayList<Follow>();
    final List<Map<String, String>> askPrices = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> behaviours = new ArrayList<Map<String, String>>();
    private int lastId;

    Api(ApiServer server, Data data) {
        this.server = server;
        this.data = data;
    }

    synchronized Object handle(String path, Req r) {
        switch (path) {
            case "/api/login": return login(r);
            case "/api/version": return version(r);
            case "/api/user_behaviour": return userBehaviour(r);
            case "/api/find/index": return findIndex(r);
            case "/api/find": return find(r);
            case "/api/find/condition": return findCondition(r);
            case "/api/find/result_data": return resultData(r);
            case "/api/find/conditions_brands": return conditionsBrands(r);
            case "/api/series/list": return seriesList(r);
            case "/api/series": return series(r);
            case "/api/series/follow": return followSeries(r);
            case "/api/series/unfollow": return unfollowSeries(r);
            case "/api/series/properties": return seriesProperties(r);
            case "/api/follow/list": return followList(r);
            case "/api/follow/browse_model": return followData(add(user(r, true), needModel(r).id, needCity(r).id, 1));
            case "/api/follow/add_browse_model": return followData(add(user(r, true), needSeries(r).models.get(0).id, needCity(r).id, 0));
            case "/api/follow/update_browse_model": return setFollowType(r, 1);
            case "/api/follow/remove_model": return setFollowType(r, 0);
            case "/api/follow/update_city": return updateCity(r);
            case "/api/follow/update_model": return updateModel(r);
            case "/api/follow/add_recommend_cities": return addRecommendCities(r);
            case "/api/dealer/nearest": return nearestDealer(r);
            case "/api/dealer/list": return dealerList(r);
            case "/api/ask_price": return askPrice(r);
            case "/api/provinces_cities": return provincesCities();
            case "/api/city_id": return cityId(r);
            case "/api/model/list": return modelList(r);
            case "/api/brand/list": return brandList(r);
            default: throw new ApiException(404, "没有这个接口");
        }
    }

    private Object login(Req r) {
        User u = new User();
        u.id = String.valueOf(++lastId);
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.udid = r.need("udid");
        Data.City city = city(r, null);
        double[] pos = position(r);
        if (city == null) city = pos != null ? data.nearestCity(pos[0], pos[1]) : data.cities.values().iterator().next();
        u.cityId = city.id;
        users.put(u.token, u);
        return map("id", u.id, "api_token", u.token, "city_id", u.cityId, "udid", u.udid);
    }

    private Object version(Req r) {
        r.need("platform");
        if (r.appVersion == null) throw new ApiException("缺少版本号");
        Map<String, Object> d = map("upgrade", older(r.appVersion, server.latestVersion) ? 1 : 0,
                "force", older(r.appVersion, server.minVersion) ? 1 : 0, "desc", server.desc, "app_url", server.appUrl);
        if (server.splashImage != null) {
            d.put("splash", map("img_url", r.image(server.splashImage), "time_interval", server.splashSeconds));
        }
        return d;
    }

    /** Whether version a (e.g. 1.0.0) is below b, part by part. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? integer(x[i]) : 0, q = i < y.length ? integer(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    private Object userBehaviour(Req r) {
        User u = user(r, false);
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("user_id", u == null ? null : u.id);
        record.put("udid", r.get("udid"));
        record.put("current_page", r.get("current_page"));
        record.put("type", r.need("type"));
        record.put("content", r.get("content"));
        record.put("time", now());
        behaviours.add(record);
        return null;
    }

    private Object findIndex(Req r) {
        List<Data.Brand> hot = new ArrayList<Data.Brand>();
        for (Data.Brand b : data.brands) {
            if (b.hot) hot.add(b);
        }
        return map("cnt", data.matching(data.decode(r.get("params"))).size(), "hots", data.hots,
                "hot_brands", brands(r, hot), "brands", brandsByKey(r, data.brands));
    }

    private Object find(Req r) {
        Data.Selection sel = new Data.Selection();
        data.price(sel, integer(r.need("min_price")), integer(r.need("max_price")));
        for (Data.Condition c : data.conditions) {
            if (r.get(c.type) != null) data.choose(sel, c.type, r.get(c.type).split(","));
        }
        return map("num", data.matching(sel).size(), "url", data.encode(sel));
    }

    private Object findCondition(Req r) {
        Data.Selection sel = data.decode(r.get("params"));
        List<Object> list = new ArrayList<Object>(), typeList = new ArrayList<Object>();
        for (Data.Condition c : data.conditions) {
            list.add(map("name", c.name, "type", c.type, "data", c.options));
        }
        for (Map.Entry<String, List<String>> e : sel.chosen.entrySet()) {
            typeList.add(map(e.getKey(), e.getValue()));
        }
        return map("list", list, "init", map("low", sel.low, "heigh", sel.high,
                "car_result", data.matching(sel).size(), "type_list", typeList));
    }

    private Object resultData(Req r) {
        User u = user(r, false);
        Data.Selection sel = data.decode(r.get("params"));
        int page = integer(r.need("page"));
        String sorting = r.get("sorting") == null ? "asc" : r.get("sorting");
        if (page < 1 || !sorting.matches("asc|desc")) throw new ApiException("参数有误");
        final boolean desc = sorting.equals("desc");
        List<String> brandIds = new ArrayList<String>();
        for (String id : r.get("brand_ids") == null ? new String[0] : r.get("brand_ids").split(",")) {
            brandIds.add(needBrand(id.trim()).id);
        }
        List<Data.Series> found = new ArrayList<Data.Series>();
        for (Data.Series s : data.matching(sel)) {
            if (brandIds.isEmpty() || brandIds.contains(s.brand)) found.add(s);
        }
        Collections.sort(found, new Comparator<Data.Series>() {
            @Override
            public int compare(Data.Series a, Data.Series b) {
                int c = Double.compare(a.min, b.min);
                return desc ? -c : c;
            }
        });
        List<Object> series = new ArrayList<Object>(), conditions = new ArrayList<Object>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, found.size()); i++) {
            Data.Series s = found.get(i);
            series.add(map("series_id", s.id, "name", s.name, "pic", r.image(s.pic),
                    "min_price", Data.wan(s.min), "max_price", Data.wan(s.max), "isStar", starred(u, s)));
        }
        for (Map.Entry<String, List<String>> e : sel.chosen.entrySet()) {
            for (String id : e.getValue()) {
                conditions.add(map("id", id, "name", data.optionNames(e.getKey(), Collections.singletonList(id)), "type", e.getKey()));
            }
        }
        return map("pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE, "series", series, "findConditions", conditions);
    }

    private Object conditionsBrands(Req r) {
        List<Data.Series> found = data.matching(data.decode(r.get("params")));
        List<Data.Brand> brands = new ArrayList<Data.Brand>();
        for (Data.Series s : found) {
            if (!brands.contains(data.brand(s.brand))) brands.add(data.brand(s.brand));
        }
        return map("cnt", found.size(), "brands", brandsByKey(r, brands));
    }

    /** A brand's series, grouped by maker, with whether this user follows each. */
    private Object seriesList(Req r) {
        User u = user(r, false);
        Data.Brand brand = needBrand(r.need("brand_id"));
        Map<String, List<Object>> byMaker = new LinkedHashMap<String, List<Object>>();
        for (Data.Series s : data.series) {
            if (!s.brand.equals(brand.id)) continue;
            if (!byMaker.containsKey(s.maker)) byMaker.put(s.maker, new ArrayList<Object>());
            byMaker.get(s.maker).add(map("id", s.id, "name", s.name, "pic", r.image(s.pic),
                    "price", Data.range(s), "isStar", starred(u, s)));
        }
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, List<Object>> e : byMaker.entrySet()) {
            list.add(map("brand_name", e.getKey(), "series", e.getValue()));
        }
        return list;
    }

    /** A series with its years and its models grouped by volume, priced in the request's city. */
    private Object series(Req r) {
        User u = user(r, false);
        Data.Series s = needSeries(r);
        Data.City city = city(r, u);
        List<Data.Model> models = new ArrayList<Data.Model>(s.models);
        Collections.sort(models, new Comparator<Data.Model>() {
            @Override
            public int compare(Data.Model a, Data.Model b) {
                int c = a.volume.compareTo(b.volume);
                return c != 0 ? c : Double.compare(a.price, b.price);
            }
        });
        TreeSet<String> years = new TreeSet<String>(Collections.reverseOrder());
        List<Object> groups = new ArrayList<Object>();
        List<Object> list = null;
        for (int i = 0; i < models.size(); i++) {
            Data.Model m = models.get(i);
            if (i == 0 || !m.volume.equals(models.get(i - 1).volume)) {
                list = new ArrayList<Object>();
                groups.add(map("volume", m.volume, "list", list));
            }
            years.add(m.year);
            Follow f = city == null ? null : find(u, m.id, city.id);
            boolean followed = f != null && f.type == 1;
            Double low = city == null ? null : data.lowestToday(city.id, m.id);
            list.add(map("id", m.id, "name", m.name, "year", m.year, "guidance_price", Data.wan(m.price) + "万",
                    "dealer_price", low == null ? null : Data.wan(low) + "万", "is_follow", followed, "follow_id", followed ? f.id : null));
        }
        int total = 0;
        for (Follow f : mine(u)) {
            if (f.type == 1 && data.model(f.modelId).series.equals(s.id)) total++;
        }
        return map("series", map("id", s.id, "name", s.name, "series_pic", r.image(s.pic),
                "guidance_price", Data.range(s), "total_follow", total), "years", years, "models", groups);
    }

    /** Follows the series in the city: its follows there become followed, or its first model is followed. */
    private Object followSeries(Req r) {
        User u = user(r, true);
        Data.Series s = needSeries(r);
        Data.City city = needCity(r);
        boolean any = false;
        for (Follow f : mine(u)) {
            if (data.model(f.modelId).series.equals(s.id) && f.cityId.equals(city.id)) {
                f.type = 1;
                any = true;
            }
        }
        if (!any) add(u, s.models.get(0).id, city.id, 1);
        return null;
    }

    /** Drops this user's follows of the series, in every city. */
    private Object unfollowSeries(Req r) {
        User u = user(r, true);
        Data.Series s = needSeries(r);
        for (Follow f : mine(u)) {
            if (data.model(f.modelId).series.equals(s.id)) follows.remove(f);
        }
        return null;
    }

    /** The property categories and every model of the series as a column, the asked model first. */
    private Object seriesProperties(Req r) {
        Data.Series s = needSeries(r);
        List<Data.Model> models = new ArrayList<Data.Model>(s.models);
        if (r.get("model_id") != null) {
            Data.Model first = needModel(r);
            if (!models.remove(first)) throw new ApiException("车型不属于该车系");
            models.add(0, first);
        }
        List<Object> categories = new ArrayList<Object>(), cars = new ArrayList<Object>();
        for (Data.Category c : data.categories) {
            categories.add(map("category_name", c.name, "properties", c.keys));
        }
        for (Data.Model m : models) {
            Map<String, String> props = new LinkedHashMap<String, String>(s.props);
            props.putAll(m.props);
            props.put("price", Data.wan(m.price) + "万");
            props.put("maker", s.maker);
            props.put("level", data.optionNames("level", s.cond.get("level")));
            cars.add(map("id", m.id, "name", m.name, "series_name", s.name, "year", m.year,
                    "price", Data.wan(m.price) + "万", "properties", props));
        }
        return map("property_list", categories, "cars", cars);
    }

    private Object followList(Req r) {
        List<Follow> list = mine(user(r, true));
        Collections.sort(list, new Comparator<Follow>() {
            @Override
            public int compare(Follow a, Follow b) {
                return Long.compare(b.order, a.order);
            }
        });
        List<Object> models = new ArrayList<Object>();
        for (Follow f : list) {
            models.add(followItem(r, f));
        }
        return map("count", list.size(), "last_time", now(), "model_list", models);
    }

    /**
     * A follow with today's prices in its city (day_price: the dealers' average, lowest_price:
     * the lowest), the difference of the lowest against the guidance price, and the weekly
     * history of both for the month's chart.
     */
    private Map<String, Object> followItem(Req r, Follow f) {
        Data.Model m = data.model(f.modelId);
        Data.Series s = data.series(m.series);
        Data.City city = data.cities.get(f.cityId);
        List<Data.Dealer> dealers = data.dealers(city.id, m.id);
        Map<String, Object> item = map("id", f.id, "follow_type", f.type, "img_url", r.image(s.pic),
                "series_id", s.id, "series_name", s.name, "series_price", Data.range(s),
                "model_id", m.id, "model_name", m.name, "model_price", Data.wan(m.price),
                "city_id", city.id, "city_name", city.name, "is_one_dealer", dealers.size() == 1, "share_type", "402");
        if (dealers.isEmpty()) return item;
        int weeks = dealers.get(0).prices.get(m.id).size();
        List<String> days = new ArrayList<String>(), axis = new ArrayList<String>();
        List<Double> average = new ArrayList<Double>(), lowest = new ArrayList<Double>();
        for (int i = 0; i < weeks; i++) {
            double sum = 0, low = Double.MAX_VALUE;
            for (Data.Dealer d : dealers) {
                sum += d.prices.get(m.id).get(i);
                low = Math.min(low, d.prices.get(m.id).get(i));
            }
            average.add(Math.round(sum / dealers.size() * 100) / 100.0);
            lowest.add(low);
            days.add(new SimpleDateFormat("M/d").format(new Date(System.currentTimeMillis() - (weeks - 1 - i) * 7 * DAY)));
        }
        for (long y = (long) Math.floor(Collections.min(lowest)); y <= (long) Math.ceil(Collections.max(average)); y++) {
            axis.add(String.valueOf(y));
        }
        double difference = m.price - lowest.get(weeks - 1);
        item.put("day_price", average.get(weeks - 1));
        item.put("lowest_price", lowest.get(weeks - 1));
        item.put("sub_price_new", Data.wan(difference));
        item.put("sub_abs_price_new", Data.wan(Math.abs(difference)));
        item.put("month_day", days);
        item.put("month_price", average);
        item.put("month_lowest_price", lowest);
        item.put("arr_price", axis);
        return item;
    }

    private Object setFollowType(Req r, int type) {
        own(r, user(r, true)).type = type;
        return null;
    }

    /** Moves a follow to another city; when the user already follows the model there, the two become one. */
    private Object updateCity(Req r) {
        Follow f = own(r, user(r, true));
        Data.City city = data.cities.get(r.need("city_id"));
        if (city == null) throw new ApiException("暂未开通该城市");
        f.cityId = city.id;
        r.top.put("is_dealer", !data.dealers(city.id, f.modelId).isEmpty());
        r.top.put("is_merge", merge(f));
        return null;
    }

    private Object updateModel(Req r) {
        Follow f = own(r, user(r, true));
        f.modelId = needModel(r).id;
        merge(f);
        return null;
    }

    /** Follows the same model in each of the cities, as the follow is followed. */
    private Object addRecommendCities(Req r) {
        User u = user(r, true);
        Follow f = own(r, u);
        List<Data.City> cities = new ArrayList<Data.City>();
        for (String id : r.need("city_ids").split(",")) {
            Data.City city = data.cities.get(id.trim());
            if (city == null) throw new ApiException("暂未开通该城市");
            cities.add(city);
        }
        for (Data.City city : cities) {
            add(u, f.modelId, city.id, f.type);
        }
        return null;
    }

    /** The nearest dealer in the city that sells the model; else up to three nearest cities that have one. */
    private Object nearestDealer(Req r) {
        Data.Model m = needModel(r);
        Data.City city = needCity(r);
        double[] pos = position(r);
        List<Data.Dealer> dealers = byDistance(data.dealers(city.id, m.id), pos != null ? pos : new double[] {city.lat, city.lon});
        if (!dealers.isEmpty()) {
            Data.Dealer d = dealers.get(0);
            return map("id", d.id, "name", d.name, "tel", d.tel, "address", d.address, "lat", d.lat, "lon", d.lon);
        }
        final Data.City from = city;
        List<Data.City> others = new ArrayList<Data.City>();
        for (Data.City c : data.cities.values()) {
            if (!data.dealers(c.id, m.id).isEmpty()) others.add(c);
        }
        Collections.sort(others, new Comparator<Data.City>() {
            @Override
            public int compare(Data.City a, Data.City b) {
                return Double.compare(Data.km(from.lat, from.lon, a.lat, a.lon), Data.km(from.lat, from.lon, b.lat, b.lon));
            }
        });
        List<Object> recommends = new ArrayList<Object>();
        for (Data.City c : others.subList(0, Math.min(3, others.size()))) {
            recommends.add(map("id", c.id, "name", c.name, "is_capital", c.capital || c.municipality ? 1 : 0,
                    "distance", "约" + Math.round(Data.km(city.lat, city.lon, c.lat, c.lon)) + "公里"));
        }
        return map("content", city.name + "暂无经销商销售" + m.name + (recommends.isEmpty() ? "" : "，附近这些城市有售，要一起关注吗？"),
                "recommends", recommends);
    }

    private Object dealerList(Req r) {
        Data.Model m = needModel(r);
        Data.City city = needCity(r);
        double[] pos = position(r);
        List<Object> list = new ArrayList<Object>();
        for (Data.Dealer d : pos == null ? data.dealers(city.id, m.id) : byDistance(data.dealers(city.id, m.id), pos)) {
            String far = pos == null ? "" : String.format(Locale.US, "距您%.1f公里 | ", Data.km(pos[0], pos[1], d.lat, d.lon));
            list.add(map("name", d.name, "order_range", d.range, "address", d.address, "d_address", far + d.address,
                    "tel", d.tel, "lat", d.lat, "lon", d.lon));
        }
        return list;
    }

    private Object askPrice(Req r) {
        User u = user(r, true);
        Data.Model m = needModel(r);
        Data.City city = needCity(r);
        if (!r.need("phone").matches("1[3-9]\\d{9}")) throw new ApiException("请输入正确的手机号码");
        if (!r.need("nickname").matches("[\\u4e00-\\u9fa5]{2,5}")) throw new ApiException("姓名必须为2-5个汉字");
        if (!r.need("loan").matches("[12]") || !r.need("replace").matches("[01]")) throw new ApiException("参数有误");
        Map<String, String> ask = new LinkedHashMap<String, String>();
        ask.put("user_id", u.id);
        ask.put("model_id", m.id);
        ask.put("city_id", city.id);
        for (String key : new String[] {"phone", "nickname", "loan", "replace", "source", "trail_page"}) {
            ask.put(key, r.get(key));
        }
        ask.put("time", now());
        askPrices.add(ask);
        return null;
    }

    private Object provincesCities() {
        List<Object> municipalities = new ArrayList<Object>(), provinces = new ArrayList<Object>();
        TreeMap<String, List<Object>> byLetter = new TreeMap<String, List<Object>>();
        for (Data.City p : data.provinces) {
            List<Object> cities = new ArrayList<Object>();
            if (p.municipality) municipalities.add(map("id", p.id, "name", p.name));
            for (int i = 0; !p.municipality && i < p.cities.size(); i++) {
                cities.add(map("id", p.cities.get(i).id, "name", p.cities.get(i).name));
            }
            if (!byLetter.containsKey(p.alphabet)) byLetter.put(p.alphabet, new ArrayList<Object>());
            byLetter.get(p.alphabet).add(map("id", p.id, "name", p.name, "is_municipality", p.municipality, "cities", cities));
        }
        for (Map.Entry<String, List<Object>> e : byLetter.entrySet()) {
            provinces.add(map("alphabet", e.getKey(), "province", e.getValue()));
        }
        return map("municipalities", municipalities, "provinces", provinces);
    }

    private Object cityId(Req r) {
        Data.City city = data.cityByName(r.need("name"));
        if (city == null) throw new ApiException("暂未开通该城市");
        return map("city_id", city.id, "province_id", city.province);
    }

    /** The series' models grouped by year, newest first. */
    private Object modelList(Req r) {
        Data.Series s = needSeries(r);
        TreeMap<String, List<Object>> byYear = new TreeMap<String, List<Object>>(Collections.reverseOrder());
        for (Data.Model m : s.models) {
            if (!byYear.containsKey(m.year)) byYear.put(m.year, new ArrayList<Object>());
            byYear.get(m.year).add(map("id", m.id, "name", m.name, "price", Data.wan(m.price) + "万"));
        }
        List<Object> models = new ArrayList<Object>();
        for (Map.Entry<String, List<Object>> e : byYear.entrySet()) {
            models.add(map("year", e.getKey(), "list", e.getValue()));
        }
        return map("series", map("id", s.id), "models", models);
    }

    private Object brandList(Req r) {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, List<Object>> e : brandsByKey(r, data.brands).entrySet()) {
            list.add(map("key", e.getKey(), "brands", e.getValue()));
        }
        return list;
    }

    // ---- shared parts ----

    /** The user of the request's token; an unknown token, or none where a user is needed, is refused. */
    private User user(Req r, boolean needed) {
        User u = r.token == null ? null : users.get(r.token);
        if (u == null && (needed || r.token != null)) throw new ApiException(2011, "登录已失效，请重新打开应用");
        return u;
    }

    /** The city the request names (city_id, else city_name), else the user's; an unknown one is refused. */
    private Data.City city(Req r, User u) {
        String id = r.get("city_id"), name = r.get("city_name");
        Data.City city = id != null ? data.cities.get(id) : name != null ? data.cityByName(name) : u != null ? data.cities.get(u.cityId) : null;
        if (city == null && (id != null || name != null)) throw new ApiException("暂未开通该城市");
        return city;
    }

    private Data.City needCity(Req r) {
        Data.City city = city(r, r.token == null ? null : users.get(r.token));
        if (city == null) throw new ApiException("请选择城市");
        return city;
    }

    private Data.Series needSeries(Req r) {
        Data.Series s = data.series(r.need("series_id"));
        if (s == null) throw new ApiException("车系不存在");
        return s;
    }

    private Data.Model needModel(Req r) {
        Data.Model m = data.model(r.need("model_id"));
        if (m == null) throw new ApiException("车型不存在");
        return m;
    }

    private Data.Brand needBrand(String id) {
        Data.Brand b = data.brand(id);
        if (b == null) throw new ApiException("品牌不存在");
        return b;
    }

    /** The user's position (lat, lon or lng); null when unknown (the app sends 0 before it knows). */
    private static double[] position(Req r) {
        String lat = r.get("lat"), lon = r.get("lon") != null ? r.get("lon") : r.get("lng");
        if (lat == null || lon == null) return null;
        try {
            double[] pos = {Double.parseDouble(lat), Double.parseDouble(lon)};
            return pos[0] == 0 && pos[1] == 0 ? null : pos;
        } catch (NumberFormatException e) {
            throw new ApiException("位置参数有误");
        }
    }

    static int integer(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiException("参数有误：" + text);
        }
    }

    private List<Follow> mine(User u) {
        List<Follow> list = new ArrayList<Follow>();
        for (Follow f : follows) {
            if (u != null && f.userId.equals(u.id)) list.add(f);
        }
        return list;
    }

    private Follow find(User u, String modelId, String cityId) {
        for (Follow f : mine(u)) {
            if (f.modelId.equals(modelId) && f.cityId.equals(cityId)) return f;
        }
        return null;
    }

    /** The request's follow_id, which must be this user's. */
    private Follow own(Req r, User u) {
        String id = r.need("follow_id");
        for (Follow f : mine(u)) {
            if (f.id.equals(id)) return f;
        }
        throw new ApiException("关注记录不存在");
    }

    /** Adds a follow of the model in the city, or takes the one there is (followed if either is); it becomes the newest. */
    private Follow add(User u, String modelId, String cityId, int type) {
        Follow f = find(u, modelId, cityId);
        if (f == null) {
            f = new Follow();
            f.id = String.valueOf(++lastId);
            f.userId = u.id;
            f.modelId = modelId;
            f.cityId = cityId;
            follows.add(f);
        }
        f.type = Math.max(f.type, type);
        f.order = ++lastId;
        return f;
    }

    /** When another follow of the user watches the same model in the same city, it joins f (f keeps its id, as the app goes on using it); true if so. */
    private boolean merge(Follow f) {
        for (Follow g : follows) {
            if (g != f && g.userId.equals(f.userId) && g.modelId.equals(f.modelId) && g.cityId.equals(f.cityId)) {
                f.type = Math.max(g.type, f.type);
                f.order = ++lastId;
                follows.remove(g);
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> followData(Follow f) {
        return map("follow_id", f.id, "model_id", f.modelId, "city_id", f.cityId,
                "is_dealer", !data.dealers(f.cityId, f.modelId).isEmpty());
    }

    private boolean starred(User u, Data.Series s) {
        for (Follow f : mine(u)) {
            if (f.type == 1 && data.model(f.modelId).series.equals(s.id)) return true;
        }
        return false;
    }

    private static List<Data.Dealer> byDistance(List<Data.Dealer> dealers, final double[] pos) {
        Collections.sort(dealers, new Comparator<Data.Dealer>() {
            @Override
            public int compare(Data.Dealer a, Data.Dealer b) {
                return Double.compare(Data.km(pos[0], pos[1], a.lat, a.lon), Data.km(pos[0], pos[1], b.lat, b.lon));
            }
        });
        return dealers;
    }

    private static List<Object> brands(Req r, List<Data.Brand> brands) {
        List<Object> list = new ArrayList<Object>();
        for (Data.Brand b : brands) {
            list.add(map("id", b.id, "name", b.name, "logo", r.image(b.logo)));
        }
        return list;
    }

    /** Brands grouped by their initial letter, letters in order. */
    private static Map<String, List<Object>> brandsByKey(Req r, List<Data.Brand> brands) {
        TreeMap<String, List<Data.Brand>> byKey = new TreeMap<String, List<Data.Brand>>();
        for (Data.Brand b : brands) {
            if (!byKey.containsKey(b.key)) byKey.put(b.key, new ArrayList<Data.Brand>());
            byKey.get(b.key).add(b);
        }
        Map<String, List<Object>> out = new LinkedHashMap<String, List<Object>>();
        for (Map.Entry<String, List<Data.Brand>> e : byKey.entrySet()) {
            out.put(e.getKey(), brands(r, e.getValue()));
        }
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
