/*
 * Wraps an HTTPUnit response of a tabular property inspector page and turns it into rows of
 * dynamic properties that can be read and navigated. getRecords parses the table once into
 * cachedRows. It skips the header rows by their largest row span and drops group rows. Each cell
 * becomes a read-only String or BufferedImage property, and any links in a cell are stored under
 * CELL_CROSS_NAVIGATIONS. The cell-navigation methods look cells up in that cache and send the
 * stored request through the session; they build the cache on demand, except hasCrossNavigation,
 * which only reads it. Operations come from the form's submit buttons, and record selection uses
 * checkbox inputs whose names start with _rec_.
 */
package com.solravio.page;

import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySetSupport;
import com.meterware.httpunit.SubmitButton;
import com.meterware.httpunit.TableCell;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebImage;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.WebTable;

import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Страница "Инспектор свойств" с табличным представлением данных
 */
public class PropertyInspectorPage2 extends Page implements PageNavigable 
{
    /**
     * Attribute key on a cell's property. Its value is a list of two-element arrays, in the cell's
     * link order: the link caption at index 0 and the WebRequest at index 1.
     */
    public final static String CELL_CROSS_NAVIGATIONS = "cell-cross-navigations";

    WebForm form;
    /**
     * Null when the response has no table with the id tabularPropertyInspector; the record and
     * navigation methods then return null or false.
     */
    WebTable table;
	
    /**
     * Row cache filled by the first getRecords call and returned unchanged afterwards. It is never
     * rebuilt for this page object, so reload is needed to see fresh data.
     */
    DynamicPropertySetSupport[] cachedRows;
	
    /**
     * One transformer shared by every text cell, configured once in the constructor.
     */
    Transformer transformer;
	
    public PropertyInspectorPage2( WebResponse response, BrowserSession session )
	    throws Exception 
	{
	super( response, session );
		
	/**
	 * таблица свойств и форма для навигации
	 */
	table = response.getTableWithID( "tabularPropertyInspector" );
	form = response.getFormWithName( "rForm" );
		
	/**
	 * трансформер для сериализации DOM-деревьев
	 */
	TransformerFactory factory = TransformerFactory.newInstance(  );
	transformer = factory.newTransformer(  );
	transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
	transformer.setOutputProperty( OutputKeys.METHOD, "html" );
	// Each cell's nodes are serialized as HTML fragments in the response's character set, with no
	// XML declaration prepended.
	transformer.setOutputProperty( OutputKeys.ENCODING, response.getCharacterSet(  ) );        
	}
	
    /**
     * Перезагрузка страницы
     */
    public Page reload(  ) throws Exception 
	{
	// Opens the same URL again through the session, yielding a new page object whose row cache is
	// empty.
	return session.openPage( response.getURL(  ).toString(  ) );
	}

    /**
     * Преобразует винтерфейсную ячейку в нативный объект
     */
    private DynamicProperty cellToProperty( String propertyName, TableCell cell )
	    throws Exception 
	{
	// A cell counts as an image only when its sole child node is an IMG element. An image mixed
	// with text or other nodes falls through to the text branch.
	NodeList nodes = cell.getDOM(  ).getChildNodes(  );
	if ( nodes.getLength(  ) == 1 
		    && nodes.item( 0 ) instanceof Element 
		    && "IMG".equals( ( (Element)nodes.item( 0 ) ).getTagName(  ) ) )
	    {
            // эта ячейка - картинка
            WebImage image = cell.getImages(  )[0];

            // The image is fetched with a separate request through the session and decoded with
            // ImageIO.
            BufferedImage bi = ImageIO.read( session.sendRequest( 
			    image.getRequest(  ) ).getInputStream(  ) 
			);

            return new DynamicProperty( propertyName, 
		BufferedImage.class, 
		bi 
	    );
	    }
	else
	    {
	    // это текст
            String strVal = "";

            // Each child node is serialized as HTML and appended, so inline markup such as links
            // stays in the value rather than being reduced to plain text.
            for ( int i = 0; i < nodes.getLength(  ); i++ ) 
		{
		StringWriter sw = new StringWriter(  );
		transformer.transform( new DOMSource( nodes.item( i ) ), new 
			StreamResult( sw ) );
				
		// A fragment ending in two line separators is passed through SqlUtil.trim before
		// appending; one with a single separator or none is appended as is. With a \n separator,
		// "abc\n\n" is trimmed while "abc\n" is kept unchanged.
		String lineSeparator = System.getProperty( "line.separator" );
		String dbl = lineSeparator + lineSeparator;
		if ( sw.toString(  ).endsWith( dbl ) ) 
		    {
		    // на конце двойной перевод строки
		    strVal += SqlUtil.trim( sw.toString(  ) );
		    } 
		else 
		    {
		    strVal += sw.toString(  );
		    }
		}
		
	    return new DynamicProperty( propertyName, 
		String.class, 
		strVal 
	    );
	    }
	}
	
    /**
     * Finds how many rows the header occupies: the largest row span among row-0 cells from column
     * 1 on. If one header cell spans 2 rows and the rest span 1, data starts at row 2. Column 0 is
     * not consulted.
     */
    private int headerRowSpan( int columnCount )
	{
	int rowSpan = 1;
	for ( int i = 1; i < columnCount; i++ ) 
	    {
	    TableCell cell = table.getTableCell( 0, i );
	    if ( cell.getRowSpan(  ) > rowSpan ) 
		{
		rowSpan = cell.getRowSpan(  );
		}
	    }
	return rowSpan;        
	}
	
    public Object[] getRecords(  ) throws Exception 
	{
	if ( table == null ) 
	    {
	    return null;
	    }
	// The cache is returned as is, so later calls do no parsing but also never see changes to the
	// table.
	if ( cachedRows != null ) 
	    {
	    return cachedRows;
	    }
		
	int columnCount = table.getColumnCount(  );
		
	int rowSpan = headerRowSpan( columnCount );
		
	TableParser tableParser = new TableParser(  );
	// colsDesc holds one property name per data column. Entry j-1 names table column j, since
	// column 0 takes no part in the records.
	List colsDesc = tableParser.parseTable( response, columnCount, rowSpan );        
		
	ArrayList rows = new ArrayList(  ); 
	for ( int i = rowSpan; i < table.getRowCount(  ); i++ ) 
	    {

	    DynamicPropertySetSupport props = new DynamicPropertySetSupport(  );

	    boolean skipRow = false;

	    for ( int j = 1; j < columnCount; j++ ) 
		{

		TableCell cell = table.getTableCell( i, j );
		// A cell with class group marks a grouping row. The whole row is dropped, along with the
		// properties already built for it.
		if ( "group".equals( cell.getClassName(  ) ) ) 
		    {
		    skipRow = true;
		    break;
		    }

		String propertyName = (String)colsDesc.get( j - 1 );

		DynamicProperty property = cellToProperty( propertyName, cell );
		// Every property is read-only, since it mirrors displayed page content.
		property.setReadOnly( true );
				
		WebLink links[] = cell.getLinks(  );
		// Only cells with at least one link get the attribute, so a null attribute later means the
		// cell had no links.
		if ( links != null && links.length > 0 ) 
		    {
		    ArrayList crossNavigations = new ArrayList(  );
		    for ( int k = 0; k < links.length; k++ ) 
			{
			String linkCaption = links[k].getText(  );
			WebRequest webRequest = links[k].getRequest(  );
			crossNavigations.add( new Object[]{ linkCaption, webRequest } );
			}
		    property.setAttribute( CELL_CROSS_NAVIGATIONS, crossNavigations );
		    }

		props.add( property );
					
		}

	    if ( ! skipRow ) 
		{
		rows.add( props );
		}
	    }
	cachedRows = (DynamicPropertySetSupport[]) 
	    rows.toArray( new DynamicPropertySetSupport[0] );
		
	return cachedRows;

	}
    
    /**
     * Обратиться к ссылке на названии колонки атрибута
     */
    public Page openColumnLink( int column ) throws Exception
	{
	if ( table == null ) 
	    {
	    return null;
	    }
	
	// Reads header row 0 shifted by one: column 0 here means table column 1, matching the property
	// indexing of getRecords. Only the first link in the header cell is followed; null comes back
	// when the cell has none.
	TableCell tableCell = table.getTableCell( 0, column + 1 );
	if ( tableCell == null )
	    {
	    return null;
	    }
	
	WebLink links[] = tableCell.getLinks(  );
	if ( links == null || links.length == 0 )
	    {
	    return null;
	    }
	
	WebRequest webRequest = links[0].getRequest(  );

	return session.sendRequest( webRequest );
	}

    public boolean hasCrossNavigation( int currentRow, int currentPropertyIndex )
	{
	// This check does not build the row cache. Before getRecords has run, it answers false
	// for every cell.
	if ( table == null || cachedRows == null ) 
	    {
            return false;
	    }

	// Negative or too-large row numbers and negative indexes answer false rather than throwing.
	if ( currentRow >= cachedRows.length || currentRow < 0 || currentPropertyIndex < 0 ) 
	    {
            return false;
	    }

	// The index is resolved by stepping through the row's property names in iterator order. Index
	// 2 skips two names and tests the third one the iterator yields.
	Iterator iter = cachedRows[ currentRow ].nameIterator(  );
	for ( int i = 0; i < currentPropertyIndex; i++ ) 
	    {
	    if ( iter.hasNext(  ) )
		{
		iter.next(  );
		}
	    else 
		{
		// индекс за диапазоном
		return false;
		}
	    }
		
	return iter.hasNext(  ) && hasCrossNavigation( currentRow, (String)iter.next(  ) );
	}

    public boolean hasCrossNavigation( int currentRow, String propertyName )
	{
	if ( table == null || cachedRows == null ) 
	    {
	    return false;
	    }

	if ( currentRow >= cachedRows.length || currentRow < 0 ) 
	    {
	    return false;
	    }

	DynamicProperty dynamicProperty = 
	    (DynamicProperty)cachedRows[ currentRow ].getProperty( propertyName );
	ArrayList crossNavigations = 
	    (ArrayList)dynamicProperty.getAttribute( CELL_CROSS_NAVIGATIONS );
		
	// The attribute list exists only when the cell had a link, so its presence alone decides the
	// answer.
	if ( crossNavigations == null ) 
	    {
            return false;
	    }
	return true;        
	}
    
    /**
     * Выполнить операцию с заданным названием
     */
    public Page openOperation( String operationName ) throws Exception 
	{
	OperationButton operationButtons[] = getOperations(  );
		
	// Matching is on the operation's name as shown (the button's caption). If no name matches, the method
	// returns null.
	for ( int i = 0; i < operationButtons.length; i++ ) 
	    {
	    if ( operationName.equals( operationButtons[i].getName(  ) ) ) 
		{
		return operationButtons[i].submit(  );            
		}
	    }
		
	return null;        
	}    

    /**
     * Перейти на поперечную навигацию
     */
    public Page openCrossNavigationAt( int currentRow, int currentPropertyIndex ) 
	    throws Exception 
	{
	if ( table == null ) 
	    {
            return null;
	    }
	
	if ( cachedRows == null ) 
	    {
            getRecords(  );
	    }

	// The row cache is built on demand, so callers may navigate without first calling
	// getRecords.
	if ( currentRow >= cachedRows.length || currentRow < 0 || currentPropertyIndex < 0 ) 
	    {
            return null;
	    }

	// Uses the same name walk as hasCrossNavigation(int, int); an index past the last property
	// gives null.
	Iterator iter = cachedRows[ currentRow ].nameIterator(  );
	for ( int i = 0; i < currentPropertyIndex; i++ ) 
	    {
	    if ( iter.hasNext(  ) )
		{
		iter.next(  );
		}
	    else 
		{
		// индекс за диапазоном
		return null;
		}
	    }
		
	// Only the first link of the chosen cell is followed.
	return iter.hasNext(  ) ? navigateToCell( currentRow, (String)iter.next(  ) ) : null;
	}
    
    /**
     * Перейти на поперечную навигацию
     */
    public Page navigateToCellIndex( int currentRow, String propertyName, 
	    int index )
	    throws Exception 
	{
	if ( table == null ) 
	    {
            return null;
	    }

	if ( cachedRows == null ) 
	    {
            getRecords(  );
	    }   

	if ( currentRow >= cachedRows.length || currentRow < 0 ) 
	    {
            return null;
	    }

	DynamicProperty dynamicProperty = 
	    (DynamicProperty)cachedRows[ currentRow ].getProperty( propertyName );
	ArrayList crossNavigations = 
	    (ArrayList)dynamicProperty.getAttribute( CELL_CROSS_NAVIGATIONS );
		
	if ( crossNavigations == null ) 
	    {
            return null;
	    }

	// index selects the link in the cell's order; 0 is the first link.
	WebRequest webRequest = 
	    (WebRequest)( (Object[])crossNavigations.get( index ) )[1];

	if ( webRequest == null ) 
	    {
            return null;
	    } 
	else 
	    {
	    return session.sendRequest( webRequest );
	    }
	}
    
    /**
     * Перейти на поперечную навигацию
     */
    public Page navigateToCellValue( int currentRow, String propertyName, 
	    String name ) throws Exception 
	{
	if ( table == null ) 
	    {
            return null;
	    }

	if ( cachedRows == null ) 
	    {
            getRecords(  );
	    }   

	if ( currentRow >= cachedRows.length || currentRow < 0 ) 
	    {
            return null;
	    }

	DynamicProperty dynamicProperty = 
	    (DynamicProperty)cachedRows[ currentRow ].getProperty( propertyName );
	ArrayList crossNavigations = 
	    (ArrayList)dynamicProperty.getAttribute( CELL_CROSS_NAVIGATIONS );
		
	// The first link whose caption equals name wins. Unlike the index lookup, a missing link
	// raises an exception naming the caption, column and row, for example have no link 'Edit' in
	// cell 'Name(3)'.
	WebRequest webRequest = null;

	for ( int i = 0; crossNavigations != null && i < crossNavigations.size(  ); i++ ) 
	    {
	    Object currentLink[] = (Object[])crossNavigations.get( i );
	    if ( name.equals( currentLink[0] ) ) 
		{
		webRequest = (WebRequest)currentLink[1];
		break;
		}
	    }

	if ( webRequest == null ) 
	    {
            throw new Exception( "have no link '" + name + "' in cell '" +
		    propertyName + "(" + currentRow + ")'" ); 
	    } 

	return session.sendRequest( webRequest );
	}
    
    /**
     * Перейти на поперечную навигацию
     */
    public Page navigateToCell( int currentRow, String propertyName ) 
	    throws Exception 
	{
	// Follows the cell's first link.
	return navigateToCellIndex( currentRow, propertyName, 0 );
	}
    
    /**
     * Перейти на поперечную навигацию
     */
    public Page openRowWhere ( String searchColumn, String searchValue, 
	    String linkToOpen ) throws Exception 
	{
	// Single-criterion form of openRowMatching.
	return openRowMatching( new String[][] { 
		new String[] { searchColumn, searchValue } 
	    }, linkToOpen );
	}
    
    /**
     * Перейти на поперечную навигацию
     */
    public Page openRowMatching( String[][] searchColumnValue, String linkToOpen ) 
	    throws Exception 
	{
	if ( cachedRows == null ) 
	    {
            getRecords(  );
	    }   

	// Rows are scanned in cache order, and the first row satisfying every criterion is used. That
	// row's cell in the linkToOpen column is followed through its first link. Null comes back when
	// no row matches.
	for ( int i = 0; i < cachedRows.length; i++ ) 
	    {
	    boolean currentMatch = true;

	    for ( int j = 0; j < searchColumnValue.length; j++ ) 
		{

		String currentSearchColumn = searchColumnValue[j][0];
		String currentSearchValue = searchColumnValue[j][1];

		// Cell values are normalized and trimmed before comparison, so the search value has to be
		// given in that same form.
		String currentValue = SqlUtil.trim ( 
			(String)SqlUtil.normalizeValue( 
			    (String)cachedRows[i].getValue( currentSearchColumn ) 
			)
		    );

		// A criterion passes when both values are null or the search value equals the cell value;
		// a null search value against a non-null cell fails. Searching for Active matches a cell
		// holding Active, while searching for null matches only a cell whose normalized value is
		// null.
		if (
			( currentSearchValue != null || currentValue != null )
			    && (    
			    currentSearchValue == null 
				|| ! currentSearchValue.equals( currentValue ) 
			    )
		    ) 
		    {
		    currentMatch = false;
		    }

		}

	    if ( currentMatch ) 
		{
		return navigateToCell( i, linkToOpen );
		}

	    }		

	return null;
	}

    public OperationButton[] getOperations(  )
	{
	// Without the form there are no operations, and null is returned instead of an empty array.
	if ( form == null ) 
	    {
            return null;
	    }
	    
	SubmitButton submitButtons[] = form.getSubmitButtons(  );

	ArrayList operations = new ArrayList(  );
		
	for ( int i = 0; i < submitButtons.length; i++ ) 
	    {
	    // Only submit buttons with class operationButton count as operations. The name is the
	    // button name and the title is its displayed value.
	    if ( "operationButton".equals( submitButtons[i].getClassName(  ) ) ) 
		{
		OperationButton ob = new OperationButton( form, submitButtons[i], 
			session );
		ob.setName( submitButtons[i].getName(  ) );
		ob.setTitle( submitButtons[i].getValue(  ) );

		String operationName = submitButtons[i].getName(  );
		    
		// The required record-set size lives in the page script's arrOperations array. It is read
		// by running a script that alerts the matching entry's value, then popping that alert from
		// the session; popAlert is called right after addScript so it collects this alert.
		String handler = "for ( i = 0 ; i < arrOperations.length ; ++i )"
			+" if ( arrOperations[i].id == '"+ operationName + "' )";
		    
		addScript( handler + "  alert( arrOperations[i].requiredRecordSetSize ); " );
		    
		String recordSetSizeStr = session.popAlert(  );
		// An empty alert leaves the size unset; a non-numeric one makes parseInt throw
		// NumberFormatException.
		if ( ! SqlUtil.isEmpty( recordSetSizeStr ) ) 
		    {
		    ob.setRequiredRecordSetSize( Integer.parseInt( recordSetSizeStr ) );
		    }
		    
		operations.add( ob );
		}
	    }
		
	return (OperationButton[])operations.toArray( new OperationButton[0] );
	}

    public String[] getRecordKeys(  ) throws Exception
	{
	ArrayList recordKeys = new ArrayList(  );
		
        // Record keys come from every INPUT whose name starts with _rec_, with the prefix
        // stripped, so _rec_42 yields 42. setRecordChecked adds the same prefix back.
        NodeList inputElements = response.getDOM(  ).getElementsByTagName( "INPUT" );
            
        for ( int i = 0; i < inputElements.getLength(  ); i++ ) 
	    {
            Element inputElement = (Element)inputElements.item( i );
                
            if ( inputElement.hasAttribute( "name" ) ) 
		{
                
                String paramName = inputElement.getAttribute( "name" );
                    
                if ( paramName.startsWith( "_rec_" )
			) 
		    {
                    recordKeys.add( paramName.substring( "_rec_".length(  ) ) );
		    }
		}
	    }
	
	// Null rather than an empty array when the page has no record inputs.
	if ( recordKeys.size(  ) > 0 ) 
	    {
	    return (String[])recordKeys.toArray( new String[0] );
	    }
	else 
	    {
            return null;
	    }
	}

    public boolean setRecordChecked( String recordKey, boolean set ) 
	{
	if ( form == null ) 
	    {
            return false;
	    }
	    
	// Sets the checkbox named _rec_ plus the key. The method returns false only when there is no
	// form.
	form.setCheckbox( "_rec_" + recordKey, set );
		
	return true;
	}
   
    public boolean checkRecord( String recordKey )
	{
	return setRecordChecked( recordKey, true );
	}
    
    public PropertyInspectorPage openViewOptions(  ) throws Exception 
	{
	WebLink viewOptionsLink = 
	    response.getFirstMatchingLink( WebLink.MATCH_ID, "viewOptionsLink" );
	if ( viewOptionsLink == null ) 
	    {
            return null;
	    }
	    
	return (PropertyInspectorPage)session.sendRequest( 
		    viewOptionsLink.getRequest(  ) 
		);
	}
    
    public Link[] getPageLinks(  ) throws SAXException
	{
	ArrayList links = new ArrayList(  ); 
	WebLink[] webLinks = response.getLinks(  );
		
	for ( int i = 0; i < webLinks.length; i++ ) 
	    {
	    WebLink webLink = webLinks[i];
	    String caption = webLink.getText(  );
	    // Keeps links that have visible text and are not page-navigator links;
	    // getPageNavigatorLinks handles those.
	    if ( ! SqlUtil.isEmpty( caption ) 
		    && ! ( "pageNavigatorLink".equals( webLink.getClassName(  ) ) ) ) 
		{
		Link pageLink = new Link( webLink.getRequest(  ), session );
		pageLink.setCaption( caption );
		links.add( pageLink );
		}
	    }
		
	if ( links.size(  ) == 0 ) 
	    {
	    return null;
	    }
	else 
	    {
	    return (Link[])links.toArray( new Link[0] );
	    }
	}
    
    public Link[] getPageNavigatorLinks(  ) throws Exception 
	{
	ArrayList links = new ArrayList(  ); 
	WebLink[] webLinks = response.getLinks(  );
		
	for ( int i = 0; i < webLinks.length; i++ ) 
	    {
	    WebLink webLink = webLinks[i];
	    if ( "pageNavigatorLink".equals( webLink.getClassName(  ) ) ) 
		{
		String caption = webLink.getText(  );
		// A navigator link with no text but a single IMG child is captioned with the image's ALT
		// text in brackets, so ALT Next gives [Next]. A link that still has no caption is skipped.
		if ( SqlUtil.isEmpty( caption ) ) 
		    {
		    NodeList nodes = webLink.getDOMSubtree(  ).getChildNodes(  );
		    if ( nodes.getLength(  ) == 1 
			    && nodes.item( 0 ) instanceof Element ) 
			{
                        Element element = (Element)nodes.item( 0 );

			if ( "IMG".equals( element.getTagName(  ) ) ) 
			    {
			    caption = "[" + element.getAttribute( "ALT" ) 
				+ "]";
			    }
			}
		    }

		if ( ! SqlUtil.isEmpty( caption ) ) 
		    {
		    Link pageLink = new Link( webLink.getRequest(  ), session );
		    pageLink.setCaption( caption );
		    links.add( pageLink );
		    }
		}
	    }
		
	// Null when nothing qualified, as in getPageLinks.
	if ( links.size(  ) == 0 ) 
	    {
	    return null;
	    }
	else 
	    {
	    return (Link[])links.toArray( new Link[0] );
	    }
	}
}
