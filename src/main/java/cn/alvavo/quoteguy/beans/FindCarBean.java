/*
 * Response whose data holds a count and a URL, alongside the inherited success flag, error code
 * and message.
 */
package cn.alvavo.quoteguy.beans;

public class FindCarBean extends BaseJsonBean {

    private FindCarDataBean data;

    public FindCarDataBean getData() {
        return data;
    }

    public class FindCarDataBean {

        private int num;
        private String url;

        public int getNum() {
            return num;
        }

        public String getUrl() {
            return url;
        }

    }

}
