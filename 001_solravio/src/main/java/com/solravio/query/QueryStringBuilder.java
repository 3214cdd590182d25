package com.solravio.query;

/**
 * This class is intended for making query strings.
 *
 */

public final class QueryStringBuilder  {

  /**
   * Every add starts with '&', so a non-empty result always begins with '&'. Names and values are
   * appended as given, without encoding.
   */
  private StringBuffer buffer = new StringBuffer();

  private static final String SP_PREFIX = "&_sp_=";
  private static final String QOP_PREFIX =  "&_qop_";

  public QueryStringBuilder()  {
  }

  /**
   * Adds qulifying operation parameter.
   *
   * @param pageId String page ID this parameter is qualified for
   * @param op String qop operator
   * @param value String parameter value
   */

  public void addQop(String pageId, String op, String value)  {
    //  &_qop_<pageId>_<op>=value

    buffer
      .append(QOP_PREFIX)
      .append(pageId)
      .append('_')
      .append(op)
      .append("=")
      .append(value);
  }

  /**
   * Adds query parameter.
   *
   * @param name String parameter name
   * @param value String parameter value
   */

  public void addParam(String name, String value)  {
    //   &name=value&_sp_=name
    buffer.append('&')
      .append(name)
      .append('=')
      .append(value);
    // Also records the name under _sp_, so addParam("x", "1") gives "&x=1&_sp_=x".
    buffer.append(SP_PREFIX).append(name);
  }

  /**
   * Returns query string.
   *
   * @return String query string
   */

  public String build() {
    return buffer.toString();
  }
}
