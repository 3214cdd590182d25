/*
 * Declares one scripting variable named by the tag's id and typed by getVariableClassName. It is
 * newly declared and visible only inside the tag body.
 */
package com.solravio.tags.iteration;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

import com.solravio.tags.bean2.TagInfoBase;

public class ForEachTagExtraInfo extends TagInfoBase
{
  public VariableInfo[] getVariableInfo( TagData data )
  {
    VariableInfo[] infos = new VariableInfo[1];
    infos[0] = new VariableInfo( data.getId(), getVariableClassName( data ), true, VariableInfo.NESTED );
    return infos;
  }
}
