package cn.alvavo.quoteguy.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data of the backend stand-in (stubs/server/data.json), linked up after loading, with the
 * look-ups and the selection string that the endpoints share. Prices are in 万.
 */
class Data {

    static class Condition { String type, name; LinkedHashMap<String, String> options; }
    static class Hot { String name, type; List<String> url; }
    static class Brand { String id, name, key, logo; boolean hot; }
    static class Model { String id, series, name, year, volume; double price; Map<String, String> props; }
    static class Category { String name; LinkedHashMap<String, String> keys; }
    static class Page { String title; List<String> paragraphs; }

    static class Series {
        String id, brand, maker, name, pic;
        Map<String, String> props;
        Map<String, List<String>> cond;
        transient List<Model> models = new ArrayList<Model>();
        transient double min, max; // range of its models' guidance prices
    }

    /** A province or a city; a municipality is both, with one id. */
    static class City {
        String id, name, alphabet;
        double lat, lon;
        boolean capital, municipality;
        List<City> cities;
        transient String province;
    }

    /** A dealer; prices: model id -> one price a week for the last four weeks, today's last. */
    static class Dealer {
        String id, city, name, range, tel, address;
        double lat, lon;
        Map<String, List<Double>> prices;
    }

    /**
     * A car selection: a price range on the app's bar (0..101 万, 101 = no upper limit) and the
     * chosen option ids per condition type. As a string: "low-high-" and one field per condition
     * type in data order, "0" or the ids joined by "_". The bar's ends are written 1 and 100, so
     * the app's default 1-100-0-0-0-0-0-0-0-0-0-0-0 selects everything.
     */
    static class Selection {
        int low = 0, high = 101;
        final Map<String, List<String>> chosen = new LinkedHashMap<String, List<String>>();
    }

    List<Condition> conditions;
    List<Hot> hots;
    List<Brand> brands;
    List<Series> series;
    List<Model> models;
    List<Category> categories;
    List<City> provinces;
    List<Dealer> dealers;
    Map<String, Page> pages;
    transient Map<String, City> cities = new LinkedHashMap<String, City>();

    static Data load(File file) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        Data data;
        try {
            data = new Gson().fromJson(in, Data.class);
        } finally {
            in.close();
        }
        for (Model m : data.models) {
            data.series(m.series).models.add(m);
        }
        for (Series s : data.series) {
            s.min = Double.MAX_VALUE;
            for (Model m : s.models) {
                s.min = Math.min(s.min, m.price);
                s.max = Math.max(s.max, m.price);
            }
        }
        for (City p : data.provinces) {
            for (City c : p.municipality ? Collections.singletonList(p) : p.cities) {
                c.province = p.id;
                data.cities.put(c.id, c);
            }
        }
        return data;
    }

    Brand brand(String id) {
        for (Brand b : brands) {
            if (b.id.equals(id)) return b;
        }
        return null;
    }

    Series series(String id) {
        for (Series s : series) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    Model model(String id) {
        for (Model m : models) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    /** By name, with or without the trailing 市 (上海市 = 上海). */
    City cityByName(String name) {
        String n = name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
        for (City c : cities.values()) {
            if (c.name.equals(n)) return c;
        }
        return null;
    }

    City nearestCity(double lat, double lon) {
        City best = null;
        for (City c : cities.values()) {
            if (best == null || km(lat, lon, c.lat, c.lon) < km(lat, lon, best.lat, best.lon)) best = c;
        }
        return best;
    }

    /** The dealers in a city that sell a model. */
    List<Dealer> dealers(String cityId, String modelId) {
        List<Dealer> list = new ArrayList<Dealer>();
        for (Dealer d : dealers) {
            if (d.city.equals(cityId) && d.prices.containsKey(modelId)) list.add(d);
        }
        return list;
    }

    /** The lowest of today's prices for a model in a city; null when no dealer there sells it. */
    Double lowestToday(String cityId, String modelId) {
        Double low = null;
        for (Dealer d : dealers(cityId, modelId)) {
            List<Double> p = d.prices.get(modelId);
            if (low == null || p.get(p.size() - 1) < low) low = p.get(p.size() - 1);
        }
        return low;
    }

    /** The names of some options of a condition type, joined by "、". */
    String optionNames(String type, List<String> ids) {
        StringBuilder b = new StringBuilder();
        for (Condition c : conditions) {
            if (!c.type.equals(type)) continue;
            for (String id : ids) b.append(b.length() > 0 ? "、" : "").append(c.options.get(id));
        }
        return b.toString();
    }

    Selection decode(String text) {
        Selection sel = new Selection();
        if (text == null) return sel;
        String[] f = text.split("-");
        if (f.length != conditions.size() + 2) throw new ApiServer.ApiException("筛选条件有误");
        int low = Api.integer(f[0]), high = Api.integer(f[1]);
        price(sel, low <= 1 ? 0 : low, high >= 100 ? 101 : high);
        for (int i = 0; i < conditions.size(); i++) {
            if (!"0".equals(f[i + 2])) choose(sel, conditions.get(i).type, f[i + 2].split("_"));
        }
        return sel;
    }

    String encode(Selection sel) {
        StringBuilder b = new StringBuilder().append(Math.max(sel.low, 1)).append('-').append(Math.min(sel.high, 100));
        for (Condition c : conditions) {
            List<String> ids = sel.chosen.get(c.type);
            b.append('-');
            for (int i = 0; ids != null && i < ids.size(); i++) b.append(i > 0 ? "_" : "").append(ids.get(i));
            if (ids == null) b.append('0');
        }
        return b.toString();
    }

    void price(Selection sel, int low, int high) {
        if (low < 0 || high > 101 || low > high) throw new ApiServer.ApiException("价格区间有误");
        sel.low = low;
        sel.high = high;
    }

    /** Chooses options of a condition type, kept in the condition's own order; an unknown one is refused. */
    void choose(Selection sel, String type, String[] ids) {
        for (Condition c : conditions) {
            if (!c.type.equals(type)) continue;
            List<String> list = new ArrayList<String>();
            for (String id : ids) {
                if (!c.options.containsKey(id.trim())) throw new ApiServer.ApiException("没有这个筛选条件：" + id);
            }
            for (String id : c.options.keySet()) {
                for (String chosen : ids) {
                    if (id.equals(chosen.trim()) && !list.contains(id)) list.add(id);
                }
            }
            sel.chosen.put(type, list);
        }
    }

    /** The series in the price range that have one of the chosen options of every chosen type. */
    List<Series> matching(Selection sel) {
        List<Series> list = new ArrayList<Series>();
        for (Series s : series) {
            boolean ok = s.max >= sel.low && (sel.high > 100 || s.min <= sel.high);
            for (Map.Entry<String, List<String>> e : sel.chosen.entrySet()) {
                ok = ok && !Collections.disjoint(s.cond.get(e.getKey()), e.getValue());
            }
            if (ok) list.add(s);
        }
        return list;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** A price in 万 as the app shows it, e.g. 12.98. */
    static String wan(double price) {
        return String.format(Locale.US, "%.2f", price);
    }

    static String range(Series s) {
        return s.min == s.max ? wan(s.min) + "万" : wan(s.min) + "-" + wan(s.max) + "万";
    }
}
