// Stands in for the app's web pages (terms, rules, privacy policy, contact, user level, the ranking,
// the hot gift introduction), which the backend names in config/urls and elsewhere: each is a plain
// page under /web/<name> whose title says what it is, followed by the links the backend gives it.
package server;

import java.util.List;

final class WebPages {
    static final String[][] TITLES = {{"ABOUT_TERMS", "Terms of service"}, {"ABOUT_RULES", "Live rules"},
            {"ABOUT_POLICY", "Privacy policy"}, {"ABOUT_CONTACT", "Contact us"}, {"USER_LEVEL", "User level"},
            {"rank", "Ranking"}, {"hot_gift", "Hot gift package"}};

    private WebPages() {
    }

    static String title(String name) {
        for (String[] t : TITLES) if (t[0].equals(name)) return t[1];
        return name;
    }

    /** The page: its title, then one link a line (href, text). */
    static String page(String name, List<String[]> links) {
        StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(title(name))).append("</title></head><body><h1>")
                .append(esc(title(name))).append("</h1>");
        for (String[] l : links) sb.append("<p><a href=\"").append(esc(l[0])).append("\">").append(esc(l[1])).append("</a></p>");
        return sb.append("</body></html>").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
