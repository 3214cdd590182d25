/*
 * Wraps an HttpUnit browser session for tests and keeps one current page that most methods read
 * and many replace. After login, the navigation page's view links let a test jump to a named view.
 * Operation buttons on that view lead to parameter forms, which fillAndSubmit fills by field name,
 * turning select values into their HTTP values, before it submits them. Record methods look up,
 * select and read rows on a record-list page, and fail with a descriptive message when the current
 * page is not one. Because navigation overwrites the current page, calls must follow the page
 * flow: a record page before selecting, a form page before filling.
 */
package com.solravio.testframework.browser;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.page.BrowserSession;
import com.solravio.page.FramedPage;
import com.solravio.page.NavigationPage;
import com.solravio.page.OperationButton;
import com.solravio.page.Page;
import com.solravio.page.PageLink;
import com.solravio.page.PageNavigable;
import com.solravio.page.PropertyInspectorPage;
import com.solravio.page.PropertyInspectorPage2;
import com.solravio.operations.ColumnList;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.meterware.httpunit.IllegalRequestParameterException;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Навигация по страницам приложения через HttpUnit для использования в тестах.
 */

public class EasyBrowser
{
    private static LoggingHandle log = Logger.getHandle(
        "com.solravio.enterprise.client.testframework.EasyBrowser");

    /**
     * pageList is the navigation page returned by login; every page lookup reads its view links,
     * so connect or the three-argument constructor must run first.
     */
    public final BrowserSession browserSession;
    public NavigationPage pageList;

	/**
	 * The page that most methods act on; it is null until a connection is made or a page is set.
	 */
	private Page currentPage;

	public EasyBrowser()
	{
        browserSession = new BrowserSession();
    }

    public EasyBrowser(String urlBase, String user, String password)
    throws Exception
    {
        this();
        // Gzip is turned off on the HttpUnit client before login, so requests from then on do not
        // ask for gzip-compressed responses. After login the details page becomes current.
        getConversation().getClientProperties().setAcceptGzip(false);
        pageList = browserSession.openWithLogin(urlBase, user, password);
        currentPage = browserSession.getDetailsPage();
    }

    public Page getCurrentPage()
    {
        return currentPage;
    }

    public void setCurrentPage(Page page)
    {
    	currentPage = page;
    }

    /**
     * Соединиться с сервером на указанный URL под указанным именем.
     *
     * @param urlBase URL
     * @param user user name
     * @param password password
     */
    public void connect(String urlBase, String user, String password)
    throws Exception
    {
        // Same steps as the three-argument constructor, so an instance made with the no-argument
        // constructor can log in later.
        getConversation().getClientProperties().setAcceptGzip(false);
        pageList = browserSession.openWithLogin(urlBase, user, password);
        currentPage = browserSession.getDetailsPage();
    }

    public void setLocale(Locale newLocale)
    {
        browserSession.setLocale(newLocale);
    }

    /**
     * Names come back in view-link order, and duplicates are kept.
     */
    public String[] getPageNames()
    throws Exception
    {
        PageLink[] viewLinks = pageList.getViewLinks();
        ArrayList list = new ArrayList();
        for(int i = 0; i < viewLinks.length; i++)
        {
            PageLink pageLink = viewLinks[i];
            list.add(pageLink.getName());
        }
        return (String[]) list.toArray(new String[0]);
    }

	public Page openUrl(String url)
	throws Exception
	{
		Page page = browserSession.openPage(url);
		setCurrentPage(page);
		return page;
	}

    /**
     * Both the link name and its method must match exactly; the first match becomes current, and a
     * null result leaves the current page unchanged.
     */
    public Page findPage(String name, String method)
    throws Exception
    {
        PageLink[] viewLinks = pageList.getViewLinks();
        for (int i = 0; i < viewLinks.length; i++)
        {
            PageLink pageLink = viewLinks[i];
            if (name.equals(pageLink.getName()) && pageLink.getMethod().equals(method))
            {
                currentPage = pageLink.getPage();
                Logger.info(log, new StringBuffer().append("Acquired page having request ").append(pageLink.getRequest())
                    .toString());
                return currentPage;
            }
        }

        return null;
    }

    public Page findNthPageContaining(String str, int where)
    throws Exception
    {
        PageLink[] viewLinks = pageList.getViewLinks();
        // Links are sorted by name length, shortest first, and Arrays.sort on objects is stable,
        // so links of equal length keep their list order. E.g. for names Orders, All Orders and
        // Orders archive with str Orders and where 1, the sorted lengths are 6, 10, 14, and All
        // Orders is returned.
        Arrays.sort(viewLinks, new LengthComparator());
        for (int i = 0, j = 0; i < viewLinks.length; i++)
        {
            PageLink pageLink = viewLinks[i];
            // Because of &&, j counts only the links whose name contains str, so where is a
            // zero-based position among the matches.
            if (pageLink.getName().indexOf(str) != -1 && j++ == where)
            {
                currentPage = pageLink.getPage();
                Logger.info(log, new StringBuffer().append("Acquired page having request ").append(pageLink.getRequest())
                    .toString());
                return currentPage;
            }
        }

        return null;
    }

    public boolean hasPage(String name)
    throws Exception
    {
        PageLink[] viewLinks = pageList.getViewLinks();
        for (int i = 0; i < viewLinks.length; i++)
        {
            PageLink pageLink = viewLinks[i];
            // Only the names are compared; the current page is not changed.
            if (pageLink.getName().equals(name))
                return true;
        }

        return false;
    }

	public Page gotoPage(String name)
	throws Exception
	{
	    PageLink[] viewLinks = pageList.getViewLinks();
	    // Like findPage but ignores the link method, so when several links share a name the first
	    // in list order wins.
	    for (int i = 0; i < viewLinks.length; i++)
		{
			PageLink pageLink = viewLinks[i];
			if (name.equals(pageLink.getName()))
			{
				currentPage = pageLink.getPage();
				Logger.info(log, new StringBuffer().append("Acquired page having request ").append(pageLink.getRequest())
						.toString());
				return currentPage;
			}
		}
		return null;
	}

	public List getOperationNames()
	{
		List list = new ArrayList();
		// Button names come in their on-page order; the current page must be a
		// PropertyInspectorPage2 or the cast fails.
		OperationButton[] operations = ((PropertyInspectorPage2)currentPage).getOperations();
		for (int i = 0; i < operations.length; i++)
			list.add(operations[i].getName());
		return list;
	}

    public boolean hasOperation(String name)
    {
    	OperationButton[] operationButtons = ((PageNavigable)currentPage).getOperations();
        for (int i = 0; i < operationButtons.length; i++)
        {
            OperationButton operationButton = operationButtons[i];
            if (operationButton.getName().equals(name))
                return true;
        }

        return false;
    }

    public int getOperationId(String name)
    throws Exception
    {
    	OperationButton[] operationButtons = ((PageNavigable)currentPage).getOperations();
        for (int i = 0; i < operationButtons.length; i++)
        {
            OperationButton operationButton = operationButtons[i];
            if (operationButton.getName().equals(name))
                return operationButton.getRequiredRecordSetSize();
        }

        // An unknown name raises an exception instead of returning a sentinel value.
        throw new Exception("catn find operation: " + name);
    }

    public Page findOperation(String name, PageNavigable view)
    throws Exception
    {
    	OperationButton[] operationButtons = view.getOperations();
        // Every button name seen before a match is gathered so the failure message can list the
        // operations the view offers.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < operationButtons.length; i++)
        {
            OperationButton operationButton = operationButtons[i];
            String opName = operationButton.getName();
            sb.append("\n'"+opName+"'");
            if (opName.equals(name))
            {
            	// Помещаем найденную страницу с операцией в текущую
                currentPage = operationButton.getPage();
                return currentPage;
            }
        }

        throw new Exception("Operation not found: '" + name + "'"
            +"\nbut have next operations:" + sb.toString());
    }

    public Page openOperation(String name)
    throws Exception
    {
        // The current page must be navigable, or the cast throws ClassCastException before any
        // lookup.
        return findOperation(name,(PageNavigable)currentPage);
    }

    /**
     * Заполнить текущую форму параметров заданными параметрами.
     * Производится переход на страницу результатов операции.
     * @param fields имя в первом столбце, значение во втором
     */
    public PropertyInspectorPage fillFormPage(Object[][] fields)
    throws Exception
    {
    	// Submits without the default button and expects the resulting page to be a
    	// PropertyInspectorPage; any other result fails the cast.
    	return (PropertyInspectorPage) fillAndSubmit(fields, false);
    }

	public Page fillAndSubmitDefault(boolean select, Object[][] fields)
	throws Exception
	{
		return fillAndSubmit(fields, true);
	}

	private Exception translateParameterError(IllegalRequestParameterException exception,
			DynamicPropertySet paramSet, Map mapping)
	{
		// Only IllegalParameterValueException, matched by its exact class name, is rewritten; any
		// other request-parameter error, subclasses included, is returned as it is.
		String excName = exception.getClass().getName();
		String exclass = "com.meterware.httpunit.IllegalParameterValueException";
		if(!exclass.equals(excName))
			return exception;
		String excmsg = exception.toString();
		// The field name is taken as the text after the first single quote in the exception text:
		// a message holding 'color' splits into pieces whose second is color.
		String props[] = excmsg.split("'");
		String propName = props[1];
		StringBuffer sb = new StringBuffer("illegal parameter values for field '");
		sb.append(paramSet.getProperty(propName).getDisplayName())
			.append("'");
		sb.append(", value must be one of:\n");

		// mapping holds the value map of each select field that fillAndSubmit has already
		// processed. Its keys, the values as the test gave them, are listed first, then the mapped
		// HTTP values after ', or:'.
		Map valuesMap = (Map)mapping.get(propName);
		Iterator i = valuesMap.keySet().iterator();
		StringBuffer alternative = new StringBuffer();
		while (i.hasNext())
		{
			String key = (String)i.next();
			sb.append(key).append("\n");
			String value = (String)valuesMap.get(key);
			alternative.append(value).append("\n");
		}
		sb.append(", or:\n");
		sb.append(alternative).append(":\n");
		sb.append(exception);
		return new Exception(sb.toString());
	}

	/**
	 * Заполнить поля формы и сабмитить её, переход на возникающую в результате для определенной кнопки
	 * операцию
	 */
	public Page fillAndSubmit(Object[][] fields, boolean pushDefaultButton)
    throws Exception
    {
    	// The current page must be a parameter form; its properties are read once, and every given
    	// value is set on that property set before submission.
    	PropertyInspectorPage inspector = (PropertyInspectorPage)currentPage;
        DynamicPropertySet paramSet = inspector.readProperties();
      // Collects each select field's value map so that a later IllegalRequestParameterException
      // can list the allowed values.
      Map mapping = new HashMap();
    	// Declared outside the try so the IllegalArgumentException handler can name the field
    	// being set when the failure happened.
    	String name = null;
		try { // пробуем подставить значения
    		for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
			{
            	Object[] field = fields[fieldIndex]; 
            	name = (String) field[0];
            	// Получаем по имени параметра Property, проводим необходимые проверки
			    DynamicProperty property = paramSet.getProperty(name);
                String httpType = (String)property.getAttribute("http-type");
                // Устанавливаем значения полей ввода; для списков дополнительно подставляем HTTP-значение
			    paramSet.setValue(name, field[1]);

                // If the given value is not a key of the first field-values map, the raw value set
                // just above stays in place.
                if ("multiple-select".equals(httpType) || "select".equals(httpType))
				{
					Map[] mappingArray = (Map[]) property.getAttribute("field-values");
					// field-values must hold exactly two maps, and only the first one is used
					// here.
					if(null==mappingArray || mappingArray.length!=2)
	                    throw new Exception("unexpected error: operation field '" 
	            		    + property.getDisplayName() 
	            		    + "' with http type '" +httpType
	            		    +"' have no correct " +"field-values"
	            		    +" attribute");
		    		Map valuesMap = mappingArray[0];
					mapping.put(property.getName(), valuesMap);
					Object httpVal = valuesMap.get(field[1]);
					if(null != httpVal)
			            paramSet.setValue(name, httpVal);
				}
			}
			// The resulting page replaces the current page only when submission succeeds; after a
			// caught error the form stays current.
			currentPage = inspector.submitForm(pushDefaultButton);
			return currentPage;
    	}
    	catch (IllegalRequestParameterException exception)
    	{
    		throw translateParameterError(exception, paramSet, mapping);
    	}
    	catch (IllegalArgumentException exception)
    	{
            // The message lists every property the form declares next to every name the test
            // passed, so the two sets of names can be compared.
            Iterator names = paramSet.nameIterator();
            StringBuffer sb = new StringBuffer();
            while (names.hasNext())
            {
                String p = (String) names.next();
                sb.append('\n').append('\'').append(p).append('\'');
            }
            
    		StringBuffer sb2 = new StringBuffer();
            for (int j = 0; j < fields.length; j++)
            {
                sb2.append('\n').append('\'').append(fields[j][0]).append('\'');
            }
            String excmsg =
                new StringBuffer()
                    .append("Attempt to set property with name: '")
                    .append(name)
                    .append("', operation has given params:")
                    .append(sb.toString())
                    .append("\n\n")
                    .append(", but try to use:")
                    .append(sb2).toString();
            throw new Exception(excmsg +":\n" +exception);
    	}
    }

	/**
	 * Заполнить текущую форму параметров заданными параметрами и сабмитить операцию действием по умолчанию.
	 * @param form имя в первом столбце, значение во втором
	 */
	public Page submitForm(Object[][] form)
	throws Exception
	{
		return fillAndSubmit(form, true);
	}

	/**
	 * Получаем операцию для обрабатываемого в текущей форме объекта, присылаем параметры, которые ожидает
	 * операция.
	 */
	public Page submitOperationForm(String operationName, Object[][] params)
	throws Exception
	{
        // findOperation makes the operation's form the current page, which submitForm then fills
        // and submits with the default button; an unknown operation throws before anything is
        // submitted.
        findOperation(operationName, (PageNavigable)currentPage);
        return submitForm(params);
	}

	public Page setRecordsPerPage(int maxrecords)
	throws Exception
	{
        final String optionsName = "viewOptionsLink";
        // A framed page exposes its response through getResponse, other pages through
        // getWebResponse; the options link is then found by its element ID in that response.
        WebResponse response = currentPage instanceof FramedPage ?
        		((FramedPage)currentPage).getResponse() : currentPage.getWebResponse();
        WebLink optionsLink = response.getLinkWithID(optionsName);
        // The options page reached by this request becomes current and is submitted with
        // MAXRECORDSPERPAGE as text, e.g. 25 becomes "25"; a String[][] is accepted where
        // Object[][] is expected.
        WebRequest viewOptionsRequest = optionsLink.getRequest();
        // Переходим на страницу описания параметров view
        currentPage = browserSession.sendRequest(viewOptionsRequest);
        // Заполняем и отправляем
        return submitForm(new String[][]
            {{"MAXRECORDSPERPAGE", new StringBuffer().append("").append(maxrecords).toString()}});
	}

	public Page navigateToCell(int rowNum, String columnName)
	throws Exception
	{
        String errorPrefix = "cannot navigate form by row number '" + rowNum +
            "' and column name'" + columnName +"'";
        // asRecordPage turns a non-navigable current page into an exception carrying this prefix;
        // the cell's target page then becomes current.
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        currentPage = view.navigateToCell(rowNum, columnName);
        return currentPage;
	}

	public Page navigateToCellIndex(int rowNum, String columnName, int cellIndex)
	throws Exception
	{
        String errorPrefix = "cannot navigate form by row number '" + rowNum +
            "' and column name'" + columnName +"'";
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        currentPage = view.navigateToCellIndex(rowNum, columnName, cellIndex);
        return currentPage;
	}

	public Page navigateToCellValue(int rowNum, String columnName, String cellValue)
	throws Exception
	{
        String errorPrefix = "cannot navigate form by row number '" + rowNum +
            "' and column name'" + columnName +"'";
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        currentPage = view.navigateToCellValue(rowNum, columnName, cellValue);
        return currentPage;
	}

	/**
	 * Сабмитить текущую форму.
	 */
	public Page confirm()
	throws Exception
	{
		PropertyInspectorPage  inspector = (PropertyInspectorPage)currentPage;
		@SuppressWarnings("unused")
		DynamicPropertySet paramSet = inspector.readProperties();
		// Submits through submit(), with no choice of button, after the properties have been read.
		currentPage = inspector.submit();
        return currentPage;
	}

	/**
	 * Выбрать все записи для текущей страницы, возвращает число отмеченных
	 */
	public int countSelectedRecords()
	throws Exception
	{
        String errorPrefix = "cannot select all records";
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        // A null key array counts as zero; every key is checked, and only those for which
        // checkRecord returns true are counted, so the result can be lower than the key count.
        String[] recordKeys = view.getRecordKeys();
        int selectCount = 0;
    	if(null != recordKeys)
    	{
	        for (int i = 0; i < recordKeys.length; i++)
	            if (view.checkRecord(recordKeys[i])) // галочка проставилась
	            	selectCount++;
    	}
    	return selectCount;
	}

	/**
	 * Выбрать данную запись (по номеру на текущей странице)
	 */
	public boolean selectRecord(int recordIndex)
	throws Exception
	{
        String errorPrefix = "cannot select record with number '" + recordIndex +"'";
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
		return selectRecordIn(recordIndex, view);
	}

	public boolean selectRecordIn(int recordIndex, PageNavigable view)
	throws Exception
	{
        // A null key array means the view has no data. recordIndex is zero-based, and only the
        // upper bound is checked here.
        String[] recordKeys = view.getRecordKeys();
        if (recordKeys == null)
            throw new Exception("no data on '" + view.getViewName() + "' view");

        if (recordIndex >= recordKeys.length)
            throw new Exception("index out of bound");

        // The view becomes current before the record is checked, so later operation lookups run on
        // this view.
        currentPage = (Page)view;
        return view.checkRecord(recordKeys[recordIndex]);
	}

	/**
	 * Получить значение поля у записи с данным номером
	 */
	public String getRecordValue(int recordIndex, String key)
	throws Exception
	{
		DynamicPropertySet propertySet = this.getRecord(recordIndex);
		DynamicProperty p = propertySet.getProperty(key);
		// The field is read from the record's property set and turned into text by
		// DatabaseTestCase.toText.
		return DatabaseTestCase.toText(p);
	}

	/**
	 * Поиск записи из таблицы в текущей Page с заданным значением колонки и последующий выбор.
	 */
	public void selectRecordByColumn(String columnName, String columnValue)
	throws Exception
	{
		// When no row matches, the index is -1; it passes the upper-bound check in selectRecordIn
		// and then fails with an array index exception.
		int recordIndex = getRecordIndexByColumn(columnName, columnValue);
        selectRecord(recordIndex);
	}

    public static DynamicPropertySet getRecordAt(PageNavigable view, int index)
    throws Exception
    {
		String msg = "cannot get record with number '" + index +"'";
		Object[] records = view.getRecords();
        // Only an index past the end gets this descriptive message, and each record is cast to
        // DynamicPropertySet.
        if(index >= records.length)
            throw new Exception(msg + ": index out of bound");
		return (DynamicPropertySet)records[index];
    }

	public DynamicPropertySet getRecord(int recordIndex)
	throws Exception
	{
        String errorPrefix = "cannot get record with number '" + recordIndex +"'";
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        return getRecordAt(view, recordIndex);
	}

	/**
	 * Pairs a found record with its zero-based position; a null record with index -1 means no row
	 * matched.
	 */
	private class RecordMatch
	{
		public DynamicPropertySet record;
		public RecordMatch(DynamicPropertySet record, int index)
		{
			this.record = record;
			this.index = index;
		}
		public int index;
	}

    /**
     * Orders page links by name length, shortest first; subtracting two non-negative lengths
     * cannot overflow.
     */
    private class LengthComparator
    implements Comparator
    {
        public int compare(Object obj, Object obj1)
        {
            PageLink pageLink = (PageLink)obj;
            PageLink pageLink1 = (PageLink)obj1;
            return pageLink.getName().length() - pageLink1.getName().length();
        }
    }

	/**
	 * Compares the text form of one column in each record with the expected value and returns the
	 * first match; a null record array or no match gives the null/-1 result.
	 */
	private RecordMatch findRecordMatch(String columnName, String columnValue)
    throws Exception
    {
        String errorPrefix = "cannot get record info for column('" +columnName
        + "') value('" + columnValue +"')";
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        Object[] records = view.getRecords();
    	if (records == null)
            return new RecordMatch(null, -1);

        for (int i = 0; i < records.length; i++)
        {
            DynamicPropertySet dps = (DynamicPropertySet) records[i];
            DynamicProperty p = dps.getProperty(columnName);
            String str = DatabaseTestCase.toText(p);
            if (str.equals(columnValue))
                return new RecordMatch(dps, i);
        }

        return new RecordMatch(null, -1);
	}

    private PageNavigable asRecordPage(Page page, String moreHint)
    throws Exception
    {
        if(! (page instanceof PageNavigable))
        {
            // The message names the page's actual class; a null page fails the instanceof test and
            // then throws on getClass.
            String testClass = page.getClass().getName();
            String viewClzz = PageNavigable.class.getName();
            throw new Exception(moreHint + ": unexpected page type: '"
                + testClass + "', expected '" + viewClzz + "'");
        }

        return (PageNavigable)page;
    }

    public DynamicPropertySet getRecordByKey(ColumnList columnList)
    throws Exception
    {
        RecordMatch recordMatch = findRecordByKey(columnList);
        return recordMatch.record;
    }

    public int getRecordIndexByKey(ColumnList columnList)
    throws Exception
    {
        RecordMatch recordMatch = findRecordByKey(columnList);
        return recordMatch.index;
    }

    /**
     * A record matches only when the text of every listed column equals the value at the same
     * position in columnList.values, e.g. ID=7 and Status=open must both hold. With no columns,
     * matches stays true and the first record is returned.
     */
    private RecordMatch findRecordByKey(ColumnList columnList)
    throws Exception
    {
        String errorPrefix = "cannot get record info for key: " + columnList;
        PageNavigable view = asRecordPage(currentPage, errorPrefix);
        Object[] records = view.getRecords();
        if (records == null)
            return new RecordMatch(null, -1);

        for (int i = 0; i < records.length; i++)
        {
            boolean matches = true;
            DynamicPropertySet dps = (DynamicPropertySet) records[i];
            List columnNames = columnList.getNames();
            List values = columnList.values;
            for (int j = 0; j < columnNames.size(); j++)
            {
                String columnName = (String) columnNames.get(j);
                String columnValue = (String) values.get(j);
                DynamicProperty p = dps.getProperty(columnName);
                String str = DatabaseTestCase.toText(p);
                // &= keeps comparing after a mismatch, so every listed column is read for every
                // record.
                matches &= str.equals(columnValue);
            }

            if (matches)
                return new RecordMatch(dps, i);
        }

        return new RecordMatch(null, -1);
    }

    public DynamicPropertySet getRecordByColumn(String columnName, String columnValue)
    throws Exception
    {
        return findRecordMatch(columnName, columnValue).record;
    }

    public int getRecordIndexByColumn(String columnName, String columnValue)
    throws Exception
    {
        return findRecordMatch(columnName, columnValue).index;
    }

	/**
	 * Удаляет запись по её номеру в списке записей, находящихся в текущей Page.
	 * Переход на страницу результата.
	 */
	public Page deleteRecord(int recordIndex)
	throws Exception
	{
		// selectRecord leaves the record page current, so Delete is looked up among that page's
		// operations, and the page it opens becomes current.
		this.selectRecord(recordIndex);
        return openOperation("Delete");
	}

    /**
     * Получить количество записей на текущей Page
     */
    public int getRecordCount()
    throws Exception
    {
		// Casts without asRecordPage, so a non-navigable page raises ClassCastException; a null
		// record array counts as zero.
		PageNavigable view = (PageNavigable)currentPage;
		Object[] records = view.getRecords();
		if (records == null)
		    return 0;
		else
        	return records.length;
    }

    public void goToParent()
    throws Exception
    {
    	// The current page must be a PropertyInspectorPage2, and the page its reload returns
    	// replaces it.
    	currentPage = ((PropertyInspectorPage2)currentPage).reload();
    }

    public Page selectOption(String optionName)
    throws Exception
    {
    	PropertyInspectorPage prop = (PropertyInspectorPage)currentPage;
    	// Clicks the named button and returns the current page as it stood, without replacing it.
    	prop.clickButton(optionName);
    	return currentPage;
    }

    public DynamicPropertySet getFormFields()
    throws Exception
    {
    	PropertyInspectorPage prop = (PropertyInspectorPage)currentPage;
    	return prop.readProperties();
    }

	public WebConversation getConversation()
	throws Exception
	{
    	return browserSession.getConversation();
	}

	public WebResponse getCurrentResponse()
	throws Exception
	{
    	// Null when no page has been reached yet, in which case goBack fails when it uses the
    	// response.
    	if(null == currentPage)
    		return null;
        return currentPage.getWebResponse();
	}

	public Page goBack()
	throws Exception
	{
	    WebResponse response = getCurrentResponse();
        // The back link is found by element ID in the current response, and the page its request
        // loads becomes current.
        WebLink wl = response.getLinkWithID("backLink");
        WebRequest wr = wl.getRequest();
        currentPage = browserSession.sendRequest(wr);
        return currentPage;
	}

	public NavigationPage getPageList()
	{
		return pageList;
	}
}
