package com.solravio.core;

import com.solravio.request.wrap.adapter.SessionWrapper;
import com.solravio.request.wrap.adapter.StubHttpServletRequest;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Class to wrap around Http parameters.
 */
public class RequestParams implements SettingsStore {

    private static LoggingHandle logHandle = Logger.getHandle(
            "com.solravio.enterprise.HttpParamHelper");

    private HttpServletRequest request;

    private boolean mapped = false;

    private Map params = null;

    private Map rawParams = null;

    private Map attributes = null;

    private static final String EMPTY_NAME = "";

    private static final String NON_ASCII_ID = "~na~";

    Hashtable paramTable = null;

    // Cached query string
    String queryString = null;

    String requestCharset = null;

    String formCharset = null;

    String userAgent;

    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    /**
     * Set the form (input) character set. This will be used to decide how to
     * convert the parameter values.
     */
    public void setFormCharset(String charset) {
        this.formCharset = charset;
    }

    /**
     * @see Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        RequestParams p;
        p = new RequestParams(this.request, this.requestCharset);
        parseParameters();
        if (paramTable != null) {
            p.paramTable = (Hashtable) paramTable.clone();
        }
        if (params != null) {
            p.params = (HashMap) ((HashMap) params).clone();
        }
        if (rawParams != null) {
            p.rawParams = (HashMap) ((HashMap) rawParams).clone();
        }
        if (attributes != null) {
            p.attributes = (HashMap) ((HashMap) attributes).clone();
        }
        p.queryString = this.queryString;
        return p;
    }

    /**
     * Creates a new instance of RequestParams using the given request and the
     * character encoding of the request (ISO-8859-1 if none is set).
     */
    public RequestParams(HttpServletRequest request) {
        this(request, getRequestCharset(request));
    }

    /**
     * Creates a new instance of RequestParams using the given request and using
     * the given char set.
     */
    public RequestParams(HttpServletRequest request, String requestCharset) {
        this.request = request;
        this.requestCharset = requestCharset;
        this.formCharset = request.getParameter("_enc_");
        this.userAgent = request.getHeader("User-Agent");
    }

    /**
     * Creates a new instance backed by the given attribute source and
     * parameter map.
     */
    public RequestParams(Operation.AttributeSource source, Map params) {
        this(new StubHttpServletRequest(new SessionWrapper(source), params));
        this.mapped = true;
    }

    /**
     * Creates the parameter storage.
     */
    private void parseParameters() {
        if (this.params != null) {
            // already parsed
            return;
        }
        this.params = new HashMap();
        this.rawParams = new HashMap();

        Enumeration e = request.getParameterNames();
        boolean converted = !this.mapped && this.formCharset != null
                && !this.formCharset.equals(this.requestCharset);
        while (e.hasMoreElements()) {
            String paramName = (String) e.nextElement();
            if (SqlUtil.isEmpty(paramName)) {
                continue;
            }

            String[] values = request.getParameterValues(paramName);
            String[] newValues = values;

            if (converted) {
                try {
                    for (int i = 0; i < newValues.length; i++) {
                        // 1. Extract bytes using requestCharset
                        byte[] valueBytes = newValues[i].getBytes(
                                this.requestCharset);
                        // 2. Create new String using formCharset on the bytes
                        newValues[i] = new String(valueBytes, this.formCharset);
                    }
                } catch (UnsupportedEncodingException ex) {
                    Logger.error(logHandle,
                            "When processing client encoding", ex);
                }
            }

            // skip null and empty values
            ArrayList valulist = new ArrayList(newValues.length);
            ArrayList rawvaluelist = new ArrayList(newValues.length);
            for (int i = 0; i < newValues.length; i++) {
                rawvaluelist.add(newValues[i]);
                if ((newValues[i] != null) && (!"".equals(newValues[i]))) {
                    valulist.add(newValues[i]);
                }
            }

            if (rawvaluelist.size() != 0) {
                String[] trimmedValues = (String[]) rawvaluelist
                        .toArray(new String[0]);
                this.rawParams.put(paramName, trimmedValues);
            }

            if (valulist.size() != 0) {
                String[] trimmedValues = (String[]) valulist
                        .toArray(new String[0]);
                this.params.put(paramName, trimmedValues);
            }
        }
    }

    /**
     * Gets an array of values for a request parameter.
     */
    public String[] getValues(String name) {
        parseParameters();
        return (String[]) this.params.get(name);
    }

    public void put(String name, String value) throws Exception {
        putParameterValues(name, new String[] { value });
    }

    public void putValues(String name, String[] values) throws Exception {
        putParameterValues(name, values);
    }

    public void putParameterValues(String name, String[] values) {
        parseParameters();
        this.params.put(name, values);
        this.rawParams.put(name, values);
        this.paramTable = null;
        this.queryString = null;
    }

    /**
     * Gets the value for a request parameter. If there are multiple values only
     * the first one will be returned.
     */
    public final String get(String name) {
        String[] values = getValues(name);
        if (values == null) {
            return null;
        }
        return values[0];
    }

    /* (non-Javadoc)
     * @see com.solravio.core.SettingsStore#getSetting(java.lang.String)
     */
    public String getSetting(String key) {
        String result = get(key);
        if (SqlUtil.isEmpty(result)) {
            return null;
        }
        return result;
    }

    /**
     * Gets the value for a request parameter. If there are multiple values the
     * String array will be returned. If the parameter does not exist null will
     * be returned.
     */
    final Object getParameterObject(String name, boolean attributesAlso) {
        String[] values = getValues(name);
        if ((values == null) && attributesAlso && attributes != null) {
            values = (String[]) this.attributes.get(name);
        }
        if (values == null) {
            return null;
        }
        if (values.length == 1) {
            return values[0];
        } else {
            return values;
        }
    }

    /**
     * Returns the request instance that these parameters wrap around.
     */
    public HttpServletRequest getRequest() {
        return this.request;
    }

    public HttpSession getSession() {
        return this.request.getSession(false);
    }

    /**
     * Deletes all values for a request parameter.
     */
    public void removeParameter(String name) {
        parseParameters();
        this.params.remove(name);
        this.rawParams.remove(name);
        this.paramTable = null;
        this.queryString = null;
    }

    /**
     * Hides a parameter from the internal tables, keeping its values as an
     * attribute.
     */
    public void remove(String name) {
        parseParameters();
        Object ret = this.params.remove(name);
        this.rawParams.remove(name);
        if (ret == null) {
            return;
        }
        if (this.attributes == null) {
            this.attributes = new HashMap();
        }
        this.attributes.put(name, ret);
        this.paramTable = null;
        this.queryString = null;
    }

    /**
     * Test if the given string is an internal parameter.
     */
    public static boolean isInternalParameter(String name) {
        if (name.startsWith("selector___")) {
            return true;
        }
        if (name.startsWith("_")) {
        } else {
            return false;
        }
        if (name.startsWith("_q_")) {
            return true;
        }
        if (name.startsWith("_t_")) {
            return true;
        }
        if (name.startsWith("_qn_")) {
            return true;
        }
        if (name.startsWith("_op_")) {
            return true;
        }
        if (name.startsWith("_opcache_")) {
            return true;
        }
        if (name.startsWith("_optarget_")) {
            return true;
        }
        if (name.startsWith("_singleline_")) {
            return true;
        }
        if (name.startsWith("_rec_")) {
            return true;
        }
        if (name.startsWith("_on_")) {
            return true;
        }
        if (name.startsWith("_cat_")) {
            return true;
        }
        if (name.startsWith("_wip_")) {
            return true;
        }
        if (name.startsWith("_tcloneid_")) {
            return true;
        }
        if (name.startsWith("_internal_")) {
            return true;
        }
        if (name.startsWith("_wrl_")) {
            return true;
        }
        if (name.startsWith("_r_")) {
            return true;
        }
        if (name.startsWith("_desc_")) {
            return true;
        }
        if (name.startsWith("_off_")) {
            return true;
        }
        if (name.startsWith("_search_")) {
            return true;
        }
        if (name.startsWith("_search_presets_")) {
            return true;
        }
        if (name.startsWith("_platform_")) {
            return true;
        }
        if (name.startsWith("_nocurrent_")) {
            return true;
        }
        if (name.startsWith("_n_")) {
            return true;
        }
        if (name.startsWith("_ts_")) {
            return true;
        }
        if (name.startsWith("_asc_")) {
            return true;
        }
        if (name.startsWith("_enc_")) {
            return true;
        }
        if (name.startsWith("_sep_")) {
            return true;
        }
        if (name.startsWith("_oq_")) {
            return true;
        }
        if (name.startsWith("_sp_")) {
            return true;
        }
        if (name.startsWith("_noinit_")) {
            return true;
        }
        if (name.startsWith("_svar_")) {
            return true;
        }
        if (name.startsWith("_svar_isGeneric_")) {
            return true;
        }
        if (name.startsWith("_page_")) {
            return true;
        }
        if (name.startsWith("_qop_")) {
            return true;
        }
        if (name.startsWith("_fqhide_")) {
            return true;
        }
        if (name.startsWith("_fihide_")) {
            return true;
        }
        if (name.startsWith("_fehide_")) {
            return true;
        }
        if (name.startsWith("_cs_user_")) {
            return true;
        }
        if (name.startsWith("_cs_type_")) {
            return true;
        }
        if (name.startsWith("_typeColumn_")) {
            return true;
        }
        if (name.startsWith("_dataColumn_")) {
            return true;
        }
        if (name.startsWith("_charsetColumn_")) {
            return true;
        }
        if (name.startsWith("_filenameColumn_")) {
            return true;
        }
        if (name.startsWith("_download_")) {
            return true;
        }
        if (name.startsWith("_overlay_")) {
            return true;
        }
        if (name.startsWith("_jsvar_")) {
            return true;
        }
        if (name.startsWith("_jslimit_")) {
            return true;
        }
        if (name.startsWith("_js_svname_")) {
            return true;
        }
        if (name.startsWith("_bn_")) {
            return true;
        }
        if (name.equals("")) {
            return true;
        }
        if (name.equals("_notags_")) {
            return true;
        }
        if (name.equals("_convbrs_")) {
            return true;
        }
        if (name.equals("_nrec_")) {
            return true;
        }
        if (name.equals("_nrownum_")) {
            return true;
        }
        if (name.startsWith("_notags_")) {
            return true;
        }
        if (name.startsWith("_nrec_")) {
            return true;
        }
        if (name.startsWith("_b_")) {
            return true;
        }
        if (name.startsWith("_tq_")) {
            return true;
        }
        if (name.startsWith("_cache_")) { // cache control parameters
            return true;
        }
        if (name.startsWith("_cacheid_")) { // cache control parameters
            return true;
        }
        if (name.startsWith("_ao_")) {
            return true;
        }
        if (name.startsWith("_u_")) {
            return true;
        }
        if (name.startsWith("_upage_")) {
            return true;
        }
        if (name.startsWith("_ajaxhid_")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the non-internal parameters in a Hashtable. The table is cached
     * until the parameters change.
     */
    public Hashtable getAllRaw() {
        parseParameters();
        if (this.paramTable != null) {
            return this.paramTable;
        }
        this.paramTable = new Hashtable();
        for (Iterator iter = this.params.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            if (isInternalParameter(key)) {
                continue;
            }
            Object value = getParameterObject(key, false);
            paramTable.put(key, value);
        }
        return paramTable;
    }

    public HashMap getRawParameterMap() {
        parseParameters();
        HashMap result = new HashMap();
        String key;
        for (Iterator iter = this.rawParams.keySet().iterator(); iter.hasNext();) {
            key = (String) iter.next();
            if (isInternalParameter(key)) {
                continue;
            }
            result.put(key, getParameterObject(key, false));
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.solravio.core.SettingsStore#getAll()
     */
    public Hashtable getAll() {
        return getParameters(false);
    }

    /**
     * Returns the parameters in a Hashtable. If only one value exist for a key
     * that value will be a String. Otherwise a String array will be used.
     */
    public Hashtable getParameters(boolean raw) {
        parseParameters();
        Hashtable result = new Hashtable(raw ? rawParams : params);
        if (this.attributes != null) {
            result.putAll(this.attributes);
        }
        for (Iterator iter = result.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String[] value = (String[]) entry.getValue();
            if (value.length == 1) {
                entry.setValue(value[0]);
            }
        }
        return result;
    }

    /**
     * URL encodes the String.
     */
    public static String urlEncode(String string, String charset)
            throws UnsupportedEncodingException {
        if (string == null) {
            return null;
        }
        try {                      
            Method urlMethod = URLEncoder.class.getMethod("encode", String.class, String.class);
            if (urlMethod != null) {
                return (String) urlMethod.invoke(null, string, charset != null ? charset : "UTF-8");
            }
        } catch(NoSuchMethodException e) {
        } catch(IllegalAccessException e) {
        } catch(InvocationTargetException e) {}
        
        // fall back to the default encoder
        return URLEncoder.encode(string);
    }
    
    /**
     * URL encodes the String.
     */
    public static String urlEncodeQuietly(String string) {
        try {
            return urlEncode(string, null);
        } catch (UnsupportedEncodingException exc) {
            Logger.error(logHandle, "", exc);
            return null;
        }
    }

    /**
     * URL encodes the String with the encoding given to the RequestParams
     * instance.
     */
    public String urlEncodeFormValue(String str) {
        try {
            return urlEncode(str, this.formCharset);
        } catch (UnsupportedEncodingException exc) {
            Logger.error(logHandle, "", exc);
            return null;
        }
    }

    /**
     * Returns a query part of an URL. The information in the query part is
     * reencoded so it can safely be used inside an URL. Internal parameters
     * are not included.
     */
    public String toQueryString() {
        parseParameters();
        if (this.queryString != null) {
            return this.queryString;
        }
        Object o;
        StringBuffer result = new StringBuffer();
        for (Iterator iter = getAllRaw().entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            o = entry.getValue();
            if (!(o instanceof String)) {
                String[] s = (String[]) o;
                for (int i = 0; i < s.length; i++) {
                    result.append(key).append('=').append(
                            urlEncodeFormValue(s[i])).append('&');
                }
            } else {
                result.append(key).append('=').append(
                        urlEncodeFormValue((String) o)).append('&');
            }
        }
        this.queryString = result.toString();
        return this.queryString;
    }

    /**
     * Builds a query string from the parameters and hidden parameters,
     * excluding the given parameter names. The name "selector" excludes all
     * parameters starting with "selector___". Empty values are skipped.
     *
     * @param exclusionList -
     *            array of parameter names to exclude.
     */
    public String buildQueryExcluding(String[] exclusionList) {
        parseParameters();
        StringBuffer sb = new StringBuffer();
        Map parameters = new HashMap(this.params);
        if (this.attributes != null) {
            parameters.putAll(this.attributes);
        }

        for (Iterator iter = parameters.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            boolean skip = false;

            String tagged;

            // check if the parameter is excluded
            for (int i = 0; i < exclusionList.length; i++) {
                tagged = exclusionList[i];
                if (key.equals(tagged)) {
                    skip = true;
                    break;
                }
                if (tagged.equals("selector") && key.startsWith("selector___")) {
                    skip = true;
                    break;
                }
            }
            if (skip) {
                continue;
            }
            Object o = getParameterObject(key, true);
            if (o == null) {
                continue;
            }
            if ("".equals(o)) {
                continue;
            }
            if (!(o instanceof String)) {
                String[] s = (String[]) o;
                for (int i = 0; i < s.length; i++) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(key).append('=').append(urlEncodeFormValue(
                            s[i]));
                }
            } else {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(key).append('=').append(
                        urlEncodeFormValue((String) o));
            }
        }
        return sb.toString();
    }

    /**
     * Gets the default value for this parameter.
     * @return the default value for this parameter or null if a default value
     *         does not exist
     */
    public String getDefaultValue() {
        return getSetting(EMPTY_NAME);
    }

    /**
     * Gets the description of this parameter defined by _desc_.
     * @return the description for this parameter or null if a description
     *         does not exist
     */
    public String getDescription() {
        return getSetting("_desc_");
    }

    public static String encodeNonAscii(String s) {
        String result = s.replace('/', '#');
        char[] chars = result.toCharArray();
        boolean needsEncoding = false;
        for (int j = 0; j < chars.length; j++) {
            if (chars[j] > 0x7F) {
                needsEncoding = true;
                break;
            }
        }
        if (needsEncoding) {
            StringBuffer encoded = new StringBuffer();
            for (int k = 0; k < chars.length; k++) {
                char chr = chars[k];
                byte hi = (byte) ((chr & 0xFF00) >> 8);
                byte lo = (byte) (chr & 0xFF);

                String h = Integer.toHexString(hi & 0xFF);
                if (h.length() == 1) {
                    h = "0" + h; // pad with 0 if necessary
                }
                String l = Integer.toHexString(lo & 0xFF);
                if (l.length() == 1) {
                    l = "0" + l;
                }
                encoded.append(h).append(l);
            }
            result = NON_ASCII_ID + encoded.toString() + NON_ASCII_ID;
        }
        return result;
    }

    public static String decodeNonAscii(String s) {
        String result = s;
        boolean isNonAsciiId = result.startsWith(NON_ASCII_ID)
                && result.endsWith(NON_ASCII_ID);
        if (isNonAsciiId) {
            String nonAscii = result.substring(NON_ASCII_ID.length(), result
                    .length()
                    - NON_ASCII_ID.length());

            char[] chars = new char[nonAscii.length() / 4];
            for (int i = 0; i < chars.length; i++) {
                String ha = nonAscii.substring(i * 4, i * 4 + 4);
                int dec = Integer.valueOf(ha, 16).intValue();
                chars[i] = (char) dec;
            }
            result = new String(chars);
        }
        return result.replace('#', '/');
    }

    public boolean isOperaOrSeries90() {
        if (this.userAgent == null) {
            return false;
        }
        // Series 90 browsers
        if (userAgent.indexOf("MSIE 5.0; Series90") > 0) {
            return true;
        }
        return (userAgent.indexOf("Opera") >= 0);
    }

    public boolean isMsie6() {
        return ((this.userAgent != null) && (this.userAgent
                .indexOf("MSIE 6.0") > 0));
    }

    public boolean isMsie7() {
        return ((this.userAgent != null) && (this.userAgent
                .indexOf("MSIE 7.0") > 0));
    }

    public boolean isMsie8() {
        return ((this.userAgent != null) && (this.userAgent
                .indexOf("MSIE 8.0") > 0));
    }
    
    public boolean isInternetExplorer() {
        return isMsie6() || isMsie7() || isMsie8();
    }
    
    public boolean isGeckoBrowser() {
        if (this.userAgent == null) {
            return false;
        }
        if (userAgent.indexOf("Gecko") >= 0) {
            return true;
        }
        if (userAgent.indexOf("Firefox") >= 0) {
            return true;
        }
        return false;
    }

    public boolean isHttpUnit() {
        if (this.userAgent == null) {
            return false;
        }
        if (userAgent.indexOf("httpunit") >= 0) {
            return true;
        }
        return false;
    }

    public boolean isMobileDevice() {
        String ua;
        String head;

        // Opera and Series 90 browsers are not treated as mobile devices
        if (isOperaOrSeries90()) {
            return false;
        }

        ua = this.request.getHeader("Accept");
        if (ua != null) {
            if (ua.indexOf("") >= 0) {
                return true;
            }
        }

        ua = this.userAgent;
        if (ua == null) {
            return false;
        }
        head = ua.substring(0, 4);
        if (head.equals("Noki") || head.equals("Eric") || head.equals("")
                || head.equals("") || head.equals("")
                || head.equals("") || head.equals("")
                || head.equals("WinW") || head.equals("")
                || head.equals("upsi") || head.equals("QWAP")
                || head.equals("Jigs") || head.equals("Java")
                || head.equals("Alca") || head.equals("MITS")
                || head.equals("") || head.equals("")
                || head.equals("") || head.equals("fetc")
                || head.equals("ALAV") || head.equals("Wapa")) {
            return true;
        }

        return false;
    }

    /**
     * Determines the client platform from the _platform_ parameter or, if
     * that does not give a known platform, from the request URI. HTML is the
     * default.
     */
    public String getPlatform() {
        String platform = this.request.getParameter("_platform_");
        if (platform != null) {
            if ("HTML".equals(platform)) {
                return "HTML";
            }
            if ("".equals(platform)) {
                return "";
            }
            if ("".equals(platform)) {
                return "";
            }
            if ("calculate".equals(platform)) {
                return "calculate";
            }
            // otherwise: continue
        }
        String requestURI = this.request.getRequestURI();
        if (requestURI == null) {
            return "HTML";
        }
        if (requestURI.indexOf("") >= 0) {
            return "";
        }
        if (requestURI.indexOf("") >= 0) {
            return "";
        }
        return "HTML";
    }

    /**
     * Returns a cookie if one exists. It will return the first cookie if more
     * than one exists.
     *
     * @param name
     *            the name of the cookie
     * @return the cookie or null if no cookie with the given name exists
     */
    public Cookie getCookie(String name) {
        Cookie cookies[] = this.request.getCookies();
        if (cookies == null)
         {
            return null;
        }
        Cookie cookie = null;
        for (int i = 0; i < cookies.length; i++) {
            Cookie cur = cookies[i];
            if (name.equals(cur.getName())) {
                cookie = cur;
                break;
            }
        }
        return cookie;
    }

    /**
     * Returns a phone number sent in the request headers.
     * @return phone number or null if not detected
     */
    public String getPhoneNumber() {
        String mph = this.request.getHeader("HTTP_X_UP_CALLING_LINE_ID");
        if (!SqlUtil.isEmpty(mph)) {
            return mph;
        }
        mph = this.request.getHeader("HTTP_X_HTS_CLID");
        if (!SqlUtil.isEmpty(mph)) {
            return mph;
        }
        mph = this.request.getHeader("");
        if (!SqlUtil.isEmpty(mph)) {
            return mph;
        }
        mph = this.request.getHeader("HTTP_X_NETWORK_INFO");
        if (!SqlUtil.isEmpty(mph)) {
            mph = mph.replaceAll("", "");
            return mph;
        }
        mph = this.request.getHeader("HTTP_X_UP_SUBNO");
        if (!SqlUtil.isEmpty(mph)) {
            mph = mph.replaceAll("", "");
            return mph;
        }
        mph = this.request.getHeader("DEVICEID");
        if (!SqlUtil.isEmpty(mph)) {
            return mph;
        }
        mph = this.request.getHeader("");
        if (!SqlUtil.isEmpty(mph)) {
            return mph;
        }
        mph = this.request.getHeader("");
        if (!SqlUtil.isEmpty(mph)) {
            return mph;
        }
        return null;
    }

    /**
     * Removes a parameter from a query string.
     *
     * @param query
     *            the query string
     * @param paramName
     *            parameter name including =
     */
    public static String removeParamFromQuery(String query, String paramName) {

        int lq = query.length();
        // find start of parameter:
        int start = query.indexOf(paramName);
        // only a whole parameter name counts, at the start or after a separator
        while (start > 0 && query.charAt(start - 1) != '&' && query.charAt(start - 1) != '?') {
            start = query.indexOf(paramName, start + 1);
        }
        if (start < 0) {
            // not found
            return query;
        }
        int end = query.indexOf("&", start + paramName.length());
        if (end < 0) {
            // last
            end = lq;
        } else {
            end++; // include the separator
        }
        if (end > lq) {
            end = lq;
        }
        return query.substring(0, start)
                + (end != lq ? query.substring(end, query.length()) : "");
    }

    /**
     * Gets the request URI.
     * @see javax.servlet.http.HttpServletRequest#getRequestURI()
     */
    public String getRequestUri() {
        return this.request.getRequestURI();
    }

    /**
     * Gets the context path.
     * @see javax.servlet.http.HttpServletRequest#getContextPath()
     */
    public String getContextPath() {
        return this.request.getContextPath();
    }

    /**
     * Gets the servlet path.
     * @see javax.servlet.http.HttpServletRequest#getServletPath()
     */
    public String getServletPath() {
        return this.request.getServletPath();
    }

    /**
     * Gets the query string.
     * @see javax.servlet.http.HttpServletRequest#getQueryString()
     */
    public String getQueryString() {
        return this.request.getQueryString();
    }

    /**
     * Returns the client address.
     */
    public String getClientAddress() {
        return SqlUtil.getClientAddress(this.request);
    }
    
    public String[] getFilteredParameterNames(DatabaseSession session) {
        return SqlUtil.getParameterNames(this.request, session);
    }
    
	public static String getRequestCharset(HttpServletRequest request) {
		// Retrieve request charset
		String rc;
		try {
			String c = request.getCharacterEncoding();
			rc = (null == c) ? DEFAULT_CHARSET : c;
		} catch (NoSuchMethodError e) {
			rc = DEFAULT_CHARSET;
		}
        return rc;
	}
}
