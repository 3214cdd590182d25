package com.solravio.tags.bean2;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

public class BeanTagExtraInfo extends TagExtraInfo
{
  protected boolean validateTagData( TagData data )
  {
    // Runs the base-class check, not the rules in isValid below.
    return super.isValid( data );
  }

  public boolean isValid( TagData data )
  {
    Object item = data.getAttribute( "item" );
    // item is only allowed as a request-time value; a literal string is rejected.
    if ( null != item && item != TagData.REQUEST_TIME_VALUE ) return false;
    String name = data.getAttributeString( "name" );
    String scope = data.getAttributeString( "scope" );
    if ( null != item )
    {
      // item excludes name and scope; without item, name is required.
      if ( null != name || null != scope ) return false;
    }
    else
    {
      if ( null == name ) return false;
      if ( null != scope )
        if ( !scope.equals( "page" ) && !scope.equals( "request" ) && !scope.equals( "session" )
            && !scope.equals( "application" ) ) return false;
    }
    // index is meaningful only together with property.
    if ( null != data.getAttribute( "index" ) && null == data.getAttribute( "property" ) ) return false;
    return true;
  }
}
