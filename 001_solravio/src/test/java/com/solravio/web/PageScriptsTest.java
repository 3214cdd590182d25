/*
 * Each test gets a new Rhino context and scope from enter. The scope holds stubs for alert,
 * confirm and the timers. load evaluates one script file from src/main/webapp into that scope. run
 * then defines the globals and fake DOM objects the script expects and calls its functions, with
 * results returned as Rhino values. exit pairs with enter on the same thread.
 */
package com.solravio.web;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The pages' own scripts (src/main/webapp) run in Rhino on the variables and elements that the
 * pages write; alert and confirm (answering no) are recorded in alerts.
 */
public class PageScriptsTest {
    private Context context;
    private Scriptable scope;

    @Before
    public void enter() {
        context = Context.enter();
        scope = context.initStandardObjects();
        // confirm records the message and answers false, so an operation that asks for
        // confirmation is cancelled. setTimeout calls its function at once, so delayed actions
        // take effect before the next assertion.
        run("var alerts = []; function alert(m) { alerts.push(m); } function confirm(m) { alerts.push(m); return false; }"
                + "function clearTimeout() {} function setTimeout(f) { f(); }");
    }

    @After
    public void exit() {
        Context.exit();
    }

    private Object run(String script) {
        // Returns the value of the script's last expression.
        return context.evaluateString(scope, script, "test", 1, null);
    }

    private void load(String file) throws Exception {
        // The file name is passed as the source name, so script errors point to the file. The file
        // is read as UTF-8.
        context.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/webapp", file)), "UTF-8"), file, 1, null);
    }

    @Test
    public void queryPageOperationsCheckTheTickedRecordsAndTheMenuFrameHides() throws Exception {
        load("query2.js");
        // as QueryPageBase and TabularFragmentBuilder write them
        run("var M_AT_LEAST_ONE_RECORD = 'Select at least one for'; var M_EXACTLY_ONE_RECORD = 'Select one for';"
                + "var M_ARE_YOU_SURE_EXECUTE = 'Execute'; var operationsNo = 0; var arrOperations = new Array();"
                + "arrOperations[operationsNo++] = new operation('_op_2', '1', 'Edit', false, false );"
                + "arrOperations[operationsNo++] = new operation('_op_10', '2', 'Delete', true, false );"
                + "arrOperations[operationsNo++] = new operation('_op_1', '0', 'Insert', false, false, true );"
                + "function box(name) { return { type: 'checkbox', name: name, checked: true, parentNode: { parentNode: { style: {} } } }; }"
                + "var form = { elements: [box('_rec_a'), box('_rec_b')] }; form.elements._op_1 = {};"
                + "function click(name) { return preprocessOperation({ name: name, form: form }); }");
        // With both records ticked, the alerts show the outcomes. Edit is refused ("Select one for
        // Edit"). Delete is stopped at the confirm, which answers no ("Execute Delete?"). Insert
        // goes through and returns true.
        assertEquals(false, run("click('_op_2')"));
        assertEquals(false, run("click('_op_10')"));
        assertEquals(true, run("click('_op_1')"));
        // Unticks both records and lets the script update its state. Delete then alerts "Select at
        // least one for Delete" without reaching the confirm, and the Insert element ends up
        // disabled.
        run("form.elements[0].checked = form.elements[1].checked = false; recordClick(form); disableOperations(form)");
        assertEquals(false, run("click('_op_10')"));
        // join() puts the three alerts in the order they were raised, separated by commas.
        assertEquals("Select one for Edit,Execute Delete?,Select at least one for Delete", run("alerts.join()"));
        assertEquals(true, run("form.elements._op_1.disabled"));

        // hideLeftFrame finds the frameset through top.document, sets cols to "0,*" and hides the
        // hide icon. showLeftFrame then gives back "25%,*".
        run("var frameset = { cols: '25%,*' }; var top = { document: { getElementsByTagName: function() { return [frameset]; } } };"
                + "var icons = { 'leftFrame-hide': { style: {} }, 'leftFrame-show': { style: {} } };"
                + "var document = { getElementById: function(id) { return icons[id]; } }; hideLeftFrame()");
        assertEquals("0,* none", run("frameset.cols + ' ' + icons['leftFrame-hide'].style.display"));
        run("showLeftFrame()");
        assertEquals("25%,*", run("frameset.cols"));
    }

    @Test
    public void operationFormIsSentWithItsRequiredFieldsFilled() throws Exception {
        load("operationPage.js");
        // as FormEmitter writes them
        run("var LOC_MSG_REQUIRED = 'is a required field'; var nonNullList = new Array(); nonNullList[ 'role_name' ] = 'Role';"
                + "var form = { elements: { role_name: { value: ' ' } } };");
        // A blank value of one space counts as empty. The alert quotes the label Role that
        // nonNullList gives for role_name.
        assertEquals(false, run("validate(form)"));
        assertEquals("\"Role\" is a required field", run("alerts.join()"));
        run("form.elements.role_name.value = 'Staff'");
        assertEquals(true, run("validate(form)"));
    }

    @Test
    public void menuRoleListOpensAndKeepsOneRoleTicked() throws Exception {
        load("indexPage.js");
        // the role list as UserRolesWriter writes it
        run("var elements = { user_role_0: { checked: true }, user_role_1: { checked: false }, applyRolesButton: {},"
                + " rolesListPopup: { style: { display: 'none' } } };"
                + "var document = { getElementById: function(id) { return elements[id]; } }; showRolesListPopup()");
        assertEquals("block", run("elements.rolesListPopup.style.display"));
        run("validateRolesSelection()");
        assertEquals(false, run("elements.applyRolesButton.disabled"));
        // Unticking the only ticked role disables the apply button. The popup hides at once
        // because the setTimeout stub runs its function immediately.
        run("elements.user_role_0.checked = false; validateRolesSelection(); planRolesListPopupHiding()");
        assertEquals(true, run("elements.applyRolesButton.disabled"));
        assertEquals("none", run("elements.rolesListPopup.style.display"));
    }
}
