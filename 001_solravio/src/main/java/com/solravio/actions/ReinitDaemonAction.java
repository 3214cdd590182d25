/*
 * Re-initialises one daemon in two phases. The three-argument execute looks up the daemon named by
 * the first key and returns a read-only prompt showing its name. The two-argument execute then
 * re-initialises that daemon and notifies the other hosts.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.DaemonService;
import com.solravio.core.DatabaseSession;
import com.solravio.core.DistributedNotifier;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.io.Writer;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

public class ReinitDaemonAction extends AbstractAction {

    DynamicPropertySet promptSet;

    public Object execute(Writer out, DatabaseSession session,
            Map actionParams) throws Exception {
        super.execute(out, session, actionParams);

        String daemonId = keys[0];

        // For a text ID column the id is quoted and escaped; for a numeric one it is normalised
        // through BigDecimal before going into the lookup query.
        if (!SqlUtil.isNumericColumn(session, "daemons", "ID")) {
            daemonId = "'" + SqlUtil.escapeString(session, daemonId) + "'";
        } else {
            daemonId = new BigDecimal(daemonId.trim()).toPlainString();
        }

        String daemonName = (new QueryRecordAdapter(session, "SELECT name AS \"name\" FROM daemons WHERE ID = " + daemonId)).getString("name");

        promptSet = new DynamicPropertySetSupport();
        DynamicProperty dynProp = new DynamicProperty("executePrompt", String.class, daemonName);
        dynProp.setDisplayName(
                "You are going to re-initialize the daemon");
        dynProp.setReadOnly(true);
        promptSet.add(dynProp);
        return promptSet;
    }

    public void execute(Writer out, DatabaseSession session) throws Exception {
        String daemonId = keys[0];

        // This passes the raw first key, not the literal built for the lookup. The notifier sends
        // the same id to other hosts under /daemonsNotification.
        DaemonService.reinitDaemon(session, daemonId, true);
        new DistributedNotifier("/daemonsNotification", Collections.singletonMap("daemonId", daemonId)).notifyOtherHosts();
    }
}
