package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.IntrospectionException;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 *  A set of session attributes as table rows
 */
public class SessionAttributeSet extends LazyRowIterator {


    //  members
    //--------------------------------------------------------------------------------------------------------------------
    /**
     *  Session to list attributes of
     */
    HttpSession session;

    // constructors
    //--------------------------------------------------------------------------------------------------------------------
    /**
     *  Creates table iterator
     *
     *  @param user current user
     *  @param input input settings
     *  @param session current database session
     *  @param start index of the first record to return
     *  @param end index one past the last record to return
     */
    public SessionAttributeSet(UserContext user, SettingsStore input, DatabaseSession session, long start, long end) {
        // The session argument here is the database session for the superclass; the field below
        // holds the HTTP session.
        super(user, input, session, start, end);

        // Input must be a RequestParams, or this cast throws ClassCastException.
        this.session = ((RequestParams) input).getSession();
    }

    // implementation
    //--------------------------------------------------------------------------------------------------------------------
    /**
     *  Loads or reloads all session attributes
     */
    protected void load() {

        RowIterator.RangeList list = new RowIterator.RangeList(50);

        Enumeration attributeNames = session.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            // The servlet API returns attribute names as Strings, so this cast holds.
            String name = (String) attributeNames.nextElement();
            Object value = session.getAttribute(name);

            try {
                // Each attribute becomes one two-column row: Name (String) and Value (Object).
                DynamicPropertySet row = new DynamicPropertySetSupport();
                row.add(new DynamicProperty("Name", String.class, name));
                row.add(new DynamicProperty("Value", Object.class, value));

                list.add(row);

            } catch (Exception e) {
                // load() declares no checked exceptions, so the introspection failure is rethrown
                // unchecked, with its message only.
                throw new RuntimeException(e.getMessage());
            }
        }


        // count holds every attribute row and is taken before trim().
        count = list.size();

        list.trim();
        iterator = list.iterator();
    }
}
