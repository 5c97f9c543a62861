/*
 * Holds one list row's data in public fields. A chained Builder writes every setter into a single
 * bean and returns that bean from build.
 */
package led.am.doit.dohome.Bean;

import android.content.Context;

/**
 * A list row: id, key (title), value, text, selection and extra parameters.
 */
public class BaseItemBean {
    /**
     * Typed Object so a row can carry any kind of key.
     */
    public Object Id;
    public String Key;
    public String Value;
    public String Text;
    public boolean Selected;
    public Object[] Params;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * The builder fills this one instance, so each build call returns the same object, and
         * later setters also change beans already built.
         */
        private final BaseItemBean bean = new BaseItemBean();

        Builder(Context context) {
            this.context = context;
        }

        public Builder setId(Object id) {
            bean.Id = id;
            return this;
        }

        /**
         * Resolves a string resource through the builder's context, which is used for nothing
         * else.
         */
        public Builder setKey(int resId) {
            return setKey(context.getString(resId));
        }

        public Builder setKey(String key) {
            bean.Key = key;
            return this;
        }

        public Builder setValue(String value) {
            bean.Value = value;
            return this;
        }

        public Builder setText(String text) {
            bean.Text = text;
            return this;
        }

        public Builder setSelected(boolean selected) {
            bean.Selected = selected;
            return this;
        }

        public Builder setParams(Object[] params) {
            bean.Params = params;
            return this;
        }

        public BaseItemBean build() {
            return bean;
        }
    }
}
