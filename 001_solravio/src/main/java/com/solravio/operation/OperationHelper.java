package com.solravio.operation;

import com.solravio.core.AbstractAction;
import com.solravio.core.ActionBase;
import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Operation;
import com.solravio.core.OperationCache;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;
import com.solravio.core.TemplateWriter;
import com.solravio.core.UserContext;
import com.solravio.license.CompositeMap;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.FeatureDescriptor;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static helpers for operations: tag value pairs, cookie and export setup, preset maps and a
 * per-session cache of operations.
 */
public class OperationHelper
{
  private static LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.operation.OperationFragmentHelper" );

  // Length to limit presets resulting from actions
  //
  private static final int MAX_LENGTH = 100;

  public OperationHelper()
  {
  }

  /**
   *  Used for dynamic properties/methods to create db value + displayed name pairs,
   *  basing on "tags" dynamic property.
   *  @param db Database session object
   *  @param userContext User context object
   *  @param names String[] of original property names
   *  @param original Property descriptor protoype, based on which 
   *                  dynamic property is created
   *  @param context Context map, including screen parameters
   *  @return resulting pairs
   */
  public static String[] buildTaggedValues( DatabaseSession db, UserContext userContext, String names[], FeatureDescriptor original, Map context ) throws Exception
  {
    String orig_name = original.getName();
    String tag_property = orig_name + "[tags]";
    String tag_property_all = orig_name + "[TAGS]";

    // An alias equal to its input is taken to mean no alias exists, so the lower-case "[tags]" key
    // is tried first and "[TAGS]" only if that finds nothing.
    String db_result_name_alias = SqlUtil.resolveValue( context, tag_property );

    boolean hasTags = ! db_result_name_alias.equals( tag_property );
    if( !hasTags )
    {
      db_result_name_alias = SqlUtil.resolveValue( context, tag_property_all );
      hasTags = ! db_result_name_alias.equals( tag_property_all );
    }
    // One slot per name. In the tagged branch, slots past the last alias token stay null.
    String taggedValues[] = new String[ names.length ];

    if( !hasTags )
    {
      for( int k = 0; k < names.length; k++ )
      {
        String db_names = names[ k ];
        String displayedName = names[ k ];
        String tag_property_name = null;

        // Value, displayed name and optional tag name are separated by \0
        String res[] = names[ k ].split("\0");
        // Entries have the form "value\0display\0tag". With a single part, the whole entry is both
        // value and displayed name, and any part after the third is ignored.
        if( res.length > 1 )
        {
          db_names = res[ 0 ];
          displayedName = res[ 1 ];
        }
        if( res.length == 3 )
        {
          tag_property_name = res[ 2 ];
        }
        String original_name = db_names;
        String key_value = SqlUtil.resolveValue( context, db_names );
        // A resolved value equal to the displayed name is only converted and truncated, never
        // rendered as a template.
        if( key_value.equals( displayedName ) )
        {
          key_value = SqlUtil.normalizeText( key_value );
          // Truncate too long values
          //
          if( key_value.length() > MAX_LENGTH )
            key_value = key_value.substring( 0, MAX_LENGTH ) + "...";

          if( tag_property_name == null )
            taggedValues[ k ] = key_value + "\0" + displayedName;
          else
            taggedValues[ k ] = key_value + "\0" + displayedName + "\0" + tag_property_name;
        }
        else
        {
          // When resolveValue gives the input back unchanged, the value is rendered as a template
          // against the context map in the user's locale.
          if( key_value.equals( original_name ) ) // Value was not resolved: render it as a template
          {
            StringWriter writer = new StringWriter();
            TemplateWriter velocityWriter = new TemplateWriter( userContext.getLocale(), writer, context );
            velocityWriter.write( key_value );
            velocityWriter.flush();
            velocityWriter.close();
            key_value = writer.getBuffer().toString();
          }
          key_value = SqlUtil.normalizeText( key_value );
          // Truncate too long values
          //
          if( key_value.length() > MAX_LENGTH )
            key_value = key_value.substring( 0, MAX_LENGTH ) + "...";

          if( tag_property_name == null )
            taggedValues[ k ] = key_value + "\0" + displayedName;
          else
            taggedValues[ k ] = key_value + "\0" + displayedName + "\0" + tag_property_name;
        }
      }
      return taggedValues;
    }

    // The alias is a comma-separated list and the k-th token pairs with the k-th name. Example:
    // "1,2" with three names fills two slots and leaves the third null. These tokens are used as
    // they are, with no resolving or truncation.
    StringTokenizer t = new StringTokenizer( db_result_name_alias, "," );
    for( int k = 0; t.hasMoreTokens() && k < names.length; k++ )
    {
      String db_names = names[ k ];
      String displayedName = names[ k ];
      String tag_property_name = null;
      String res[] = names[ k ].split("\0");
      if( res.length > 1 )
      {
        db_names = res[ 0 ];
        displayedName = res[ 1 ];
      }
      if( res.length == 3 )
      {
        tag_property_name = res[ 2 ];
      }
      String key_value = t.nextToken();

      if( tag_property_name != null )
        taggedValues[ k ] = key_value + "\0" + displayedName + "\0" + tag_property_name;
      else
        taggedValues[ k ] = key_value + "\0" + displayedName;
    }
    return taggedValues;
  }


  // Takes cookies from the request and feeds them to the operation
  // if it supports them
  //
  public static void applyCookies( Operation operation, HttpSession session, HttpServletRequest request )
  {
    // Only BeanInterface operations take cookies; any other operation is left untouched.
    if( operation instanceof BeanInterface )
    {
      Cookie cookies[] = request.getCookies();
      BeanInterface beanInterface = (BeanInterface) operation;
      beanInterface.setCookies( cookies );
    }
  }

  /**
   *  Configures export params
   *  @param operation Operation object
   *  @param request HTTP request object
   */
  public static void configureExport( Operation operation, HttpServletRequest request )
  {
    if( operation instanceof BeanInterface )
    {
      BeanInterface beanInterface = (BeanInterface) operation;
      beanInterface.setExportUrl( SqlUtil.getRequestUrl( request ) );
      beanInterface.setExportPage( "index" );
      beanInterface.setExportFrame( beanInterface.usesSplitter() ? "splitter" : "q" );
      // Example: entity "orders" gives "orders.csv". With no entity the file name is just "csv".
      if( operation.getEntity() != null )
        beanInterface.setExportFileName( operation.getEntity() + ".csv" );
      else
        beanInterface.setExportFileName( "csv" );
      beanInterface.setExportTarget( "o" );
    }
  }


  /**
   *  Creates a dynamic properties mapping to their "original"
   *  databases names.
   *  @param db Database connection
   *  @param userContext User context object
   *  @param operation Operation object
   *  @return Map of properties
   */
  public static Map buildOriginalNameMap( DatabaseSession db, UserContext userContext, Operation operation ) throws Exception
  {
    Map remap = new HashMap();
    // Primary uses come before secondary ones. Later uses can overwrite keys from earlier ones
    // when merged at the end of each pass.
    Operation primaryUses[] = operation.getPrimaryUses();
    Operation secondaryUses[] = operation.getSecondaryUses();
    ArrayList arrayList = new ArrayList();
    if( primaryUses != null )
      arrayList.addAll( java.util.Arrays.asList( primaryUses ) );
    if( secondaryUses != null )
      arrayList.addAll( java.util.Arrays.asList( secondaryUses ) );
    Operation uses[] = (Operation[]) arrayList.toArray( new Operation[ 0 ] );

    if( uses.length > 0 )
    {
      // Retrieve properties for all operations available
      //
      ArrayList validAliases = new ArrayList();
      for( int k = 0; k < uses.length; k++ )
        validAliases.add( uses[ k ].getEntity() );

      // Extract those properties that belong to base class
      //
      for( int k = 0; k < uses.length; k++ )
      {
        DynamicPropertySet combined = (DynamicPropertySet) uses[ k ].getPropertySet();
        if( combined != null )
        {
          // Copied because entries are renamed in place below.
          Map resolved = new HashMap( SqlUtil.loadLabels( db, userContext.getLocale(), uses[ k ].getEntity(), uses[ k ].getRequestEntity() ) );

          for( Iterator iterator = combined.propertyIterator(); iterator.hasNext(); )
          {
            DynamicProperty property = (DynamicProperty) iterator.next();
            String origName = (String) property.getAttribute( "origName" );
            if( origName == null )
              continue;
            Object translation = resolved.get( origName );

            // A preset found under the original name is moved to the dynamic property's name.
            if( translation != null ) // Property is directly within given class
            {
              // Map (dbName, property name) accordingly
              //
              resolved.remove( origName );
              resolved.put( property.getName(), translation );
            }
            else  // Property comes from super class
            {
              // Hence we should have it within super class translation
              //
              Object o = remap.get( origName );
              // Otherwise the name is looked up in what earlier uses already put into remap, so a
              // super class must come before its subclasses in the uses order.
              if( o != null )
                remap.put( property.getName(), o );
            }

            // Check for [tags]
            //
            Object translation_tags = resolved.get( origName + "[tags]" );
            if( translation_tags != null ) // Property is directly within given class
            {
              // Map (dbName, property name) accordingly
              //
              resolved.remove( origName + "[tags]" );
              resolved.put( property.getName() + "[tags]", translation_tags );
            }
            translation_tags = resolved.get( origName + "[TAGS]" );
            if( translation_tags != null ) // Property is directly within given class
            {
              // Map (dbName, property name) accordingly
              //
              resolved.remove( origName + "[TAGS]" );
              resolved.put( property.getName() + "[TAGS]", translation_tags );
            }
          }
          // Renamed entries and untouched presets of this use go into the result together.
          remap.putAll( resolved );
        }
      }
    }

    return remap;
  }


/**
 *  Fixes collection operation presets using the selections
 *  made on another entity
 *  @param db Database connection
 *  @param operation Operation object
 *  @param request HTTP request object
 *  @param presets Operation presets
 *  @param isDelta True for selection modifications
 *  @return Map of presets
 */
  public static Map fixCollectionOpPresets( DatabaseSession db, Operation operation, HttpServletRequest request, Map presets, boolean isDelta ) throws Exception
  {
    // The request must carry "_t_". The value is dereferenced with no null check.
    String detail_select_entity = request.getParameter( "_t_" );
    // No need to preset if postfilter comes from same entity
    //
    if( detail_select_entity.equals( operation.getEntity() ) )
      return presets;

    String selections[] = SqlUtil.getSelectedRecordIds( request, db );
    if( selections.length == 0 ) // No selections happened on filter, no reason to preset
    {
      return presets;
    }
    HashMap returnValue = new HashMap();
    String ref_field = null;
    String type = null;

    // Request value is quoted before it goes into SQL
    String escapedEntity = SqlUtil.escapeString( db, detail_select_entity );
    String escapedOpEntity = SqlUtil.escapeString( db, operation.getEntity() );

    ResultSet resultSet = null;
    try
    {
    // Get reference field name
    //
      String query = "SELECT tr.columnsFrom AS \"refField\", me.type AS \"metype\", tr.tableTo AS \"tableTo\" " +
          "FROM table_refs tr, entities e, entities me " +
          "WHERE tr.tableFrom = '" + escapedOpEntity + "' AND me.name = tr.tableFrom AND " +
          " tr.tableTo = '" + escapedEntity + "' AND ";

      // Pooled sessions also accept an upper-cased primary key column when matching the reference
      // target.
      if( db.isOracle() )
        query += "      e.name = tr.tableTo AND ( tr.columnsTo = e.primaryKeyColumn OR tr.columnsTo = UPPER( e.primaryKeyColumn ) )";
      else
        query += "      e.name = tr.tableTo AND tr.columnsTo = e.primaryKeyColumn";

      QueryRecordAdapter qr = new QueryRecordAdapter(db, query);
      ref_field = qr.getString("refField");
      type = qr.getString("metype");

      Logger.info( log, "fixCollectionOpPresets: refField = " + ref_field );
    }
    catch( QueryRecordAdapter.NoRecordException noRec )
    {
      // Fallback: a reference from this entity whose target table and column are both null.
      try
      {
        QueryRecordAdapter qr = new QueryRecordAdapter(db, "SELECT tr.columnsFrom AS \"refField\", me.type AS \"metype\", tr.tableTo AS \"tableTo\"" +
            " FROM table_refs tr, entities e, entities me WHERE tr.tableFrom = '" + escapedOpEntity + "' " +
              "AND me.name = tr.tableFrom AND tr.tableTo IS NULL AND tr.columnsTo IS NULL");
        ref_field = qr.getString("refField");
        type = qr.getString("metype");
      }
      catch(QueryRecordAdapter.NoRecordException ex)
      {
        Logger.warn( log, "Wrong invocation of fixCollectionOpPresets: requestEntity = " + detail_select_entity + ", curOp.getEntity() = " + operation.getEntity() );
        // If neither query finds a reference, the presets come back unchanged.
        return presets;
      }
    }

    // For genericCollection, explicitly add entity prefix
    // to each selection
    //
    boolean isGenericOrReport = ActionBase.isGenericOrReport( db, detail_select_entity );
    // Example: entity "orders" and selection "12" become "orders.12".
    if( "genericCollection".equals( type ) && ! isGenericOrReport )
    for( int j = 0; j < selections.length; j++ )
      selections[ j ] = detail_select_entity + "." + selections[ j ];
    // A single selection is stored as a String; several are stored as a String[].
    returnValue.put( ref_field, selections.length == 1 ? selections[ 0 ] : selections );

    // Copy of the presets, empty when there are none. It collects the presets that have not been remapped.
    HashMap newPresets = presets != null ? new HashMap( presets ) : new HashMap();

    if( !"genericCollection".equals( type ) && presets != null && !presets.isEmpty() )
    {
      // Only the first key of presets is remapped.
      String detailCField = (String) presets.keySet().iterator().next();
      String query =
          " SELECT tr2.columnsFrom AS \"columnsFrom\" \n" +
          "   FROM table_refs tr1, table_refs tr2 \n" +
          "   WHERE tr2.tableFrom = '" + escapedOpEntity + "' \n" +
          "       AND tr1.tableTo = tr2.tableTo AND tr1.columnsTo = tr2.columnsTo \n" +
          "       AND tr1.tableFrom = '" + escapedEntity + "' AND tr1.columnsFrom = '" +
          SqlUtil.escapeString( db, detailCField ) + "'";

      try
      {
        resultSet = db.executeQuery( query );
        while( resultSet.next() )
        {
          // Each column of this entity that points at the same target as detailCField gets
          // detailCField's value, and that key is dropped from the leftovers.
          returnValue.put( resultSet.getString( "columnsFrom" ), presets.get( detailCField ) );
          newPresets.remove( detailCField );
        }
      }
      finally
      {
        // Runs even if the query or iteration throws.
        db.closeResultSet( resultSet );
      }
    }

    // The action gets the caller's original presets, not the remapped result.
    if( operation instanceof AbstractAction )
      ((AbstractAction)operation).setPresets( presets );

    // Merge remaining presets only for selection modifications
    //
    if( isDelta )
      returnValue.putAll( newPresets );
    return returnValue;
  }

/**
 *  Stores operation into a cache
 *  @param session HTTP session object
 *  @param op Operation object
 *  @param mapping View mapping object
 *  @return Cache identifier
 */
public static synchronized Long cacheOperation( HttpSession session, Operation op, Object mapping )
{
  // The method is synchronized on the class, so concurrent requests on one session cannot each
  // create and store their own cache.
  OperationCache _cache = (OperationCache)session.getAttribute( "operation-cache" );
  if( _cache == null )
  {
    _cache = new OperationCache();
    session.setAttribute( "operation-cache", _cache );
  }
  // The returned id is what findCachedOperation later expects in the "_opcache_" parameter.
  return _cache.add( op, mapping );
}

 /**
 *  Removes operation from cache
 *  @param session HTTP session object
 *  @param re Operation cache entry
 *  @return true in case if operation was removed
 */
public static synchronized boolean removeCachedOperation( HttpSession session, OperationCache.CacheEntry re )
{
  OperationCache _cache = (OperationCache)session.getAttribute( "operation-cache" );
  if( _cache == null )
    return false;
  return _cache.remove( re );
}

  public static OperationCache.CacheEntry findCachedOperation( HttpSession session, HttpServletRequest request )
  {
    OperationCache _cache = (OperationCache)session.getAttribute( "operation-cache" );
    if( _cache == null )
      return null;

    // Without "_opcache_" nothing is looked up. The id is passed on as a String here and as a Long
    // in getCachedOperationById.
    String opCacheId = request.getParameter( "_opcache_" );
    if( opCacheId == null )
      return null;

    return _cache.get( opCacheId );
  }

public static OperationCache.CacheEntry getCachedOperationById( HttpSession session, Long id )
{
  OperationCache _cache = (OperationCache)session.getAttribute( "operation-cache" );
  if( _cache == null )
    return null;
  return _cache.get( id );
}

/**
 *  Creates a composite presets mapping for specific
 *  operation (by aggregating all sources of possible
 *  values into one compound map).
 *  @param db Database session object
 *  @param userContext User context object
 *  @param operation Operation object
 *  @param requestEntity String containing entity name:
 *                       if presets requested for other object,
 *                       for compatible detailselections
 *  @param localizedMessages Localized messages source
 *  @return Map of presets map
 */
public static Map createOperationPresets( DatabaseSession db,
                                          UserContext userContext,
                                          Operation operation,
                                          String requestEntity,
                                          Map localizedMessages ) throws Exception
{
  Map named = SqlUtil.loadLabels( db, userContext.getLocale(), operation.getEntity(), requestEntity );
  Map trivial = SqlUtil.loadLabels( db, userContext.getLocale(), operation.getEntity(), "displayName" );
  Map properties = buildOriginalNameMap( db, userContext, operation );

  // The language code is quoted before it is placed in the SQL text.
  String langCode = SqlUtil.escapeString( db, userContext.getLocale().getLanguage() );
  Map controls = SqlUtil.readAsMap( db,
    "SELECT lm.messageKey, lm.message FROM localizedMessages lm " +
    " WHERE lm.langCode = '" + langCode + "' AND " +
    "(lm.topic = 'displayName' OR (lm.entity = 'Filter' AND lm.topic = 'Controls'))" );
  HashMap controlsIcase = new HashMap();
  for( Iterator it = controls.entrySet().iterator(); it.hasNext(); )
  {
    Map.Entry me = (Map.Entry) it.next();
    String key = (String) me.getKey();
    String value = (String) me.getValue();
    String icaseKey = key.toLowerCase();
    // Keys that are unchanged by the case-insensitive conversion are skipped, so controlsIcase
    // holds only the extra key variants.
    if( icaseKey.equals( key ) )
      continue;
    controlsIcase.put( icaseKey, value );
  }
  String query = "SELECT lm.entity, lm.message FROM localizedMessages lm " +
    " WHERE lm.langCode = '" + langCode + "' AND lm.topic = 'displayName'";
  // Translations are built from control messages, their case-insensitive keys, entity display
  // names from messages and entity display names from the entities table, in that order.
  Map translated = new CompositeMap( controls,
                                      controlsIcase,
                                      SqlUtil.readAsMap( db, query ),
                                      SqlUtil.readAsMap( db, "SELECT name, displayName FROM entities " ) );

  // Named presets, localized messages, the original-name map, trivial presets and translations are
  // combined in this order.
  return new CompositeMap( named, localizedMessages, properties, trivial, translated );
}


} /* end of class OperationHelper */
