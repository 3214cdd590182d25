// The query page's script: its operation buttons, the ticked records and the menu frame.

// An operation of the page (arrOperations): the name of its button, the records it needs
// (0 or less none, 1 exactly one, more at least one), its shown name, whether it asks before it
// runs, whether it goes to secureOperationURL and whether its button is disabled.
function operation(id, required, name, confirmFirst, secure, disabled) {
    this.id = id;
    this.requiredRecordSetSize = parseInt(required, 10);
    this.name = name;
    this.confirmFirst = confirmFirst;
    this.secure = secure;
    this.disabled = disabled;
}

// The record checkboxes (_rec_<id>) of the form.
function recordBoxes(form) {
    var boxes = [];
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.type == "checkbox" && e.name.indexOf("_rec_") == 0) boxes.push(e);
    }
    return boxes;
}

function tickedRecords(form) {
    var count = 0, boxes = recordBoxes(form);
    for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) count++;
    return count;
}

// Checks the ticked records against the operation's required count before its button sends the form.
function preprocessOperation(button) {
    for (var i = 0; i < operationsNo; i++) {
        var op = arrOperations[i];
        if (op.id != button.name) continue;
        var count = tickedRecords(button.form);
        if (op.requiredRecordSetSize == 1 && count != 1) {
            alert(M_EXACTLY_ONE_RECORD + " " + op.name);
            return false;
        }
        if (op.requiredRecordSetSize > 1 && count == 0) {
            alert(M_AT_LEAST_ONE_RECORD + " " + op.name);
            return false;
        }
        if (op.confirmFirst && !confirm(M_ARE_YOU_SURE_EXECUTE + " " + op.name + "?")) return false;
        if (op.secure) button.form.action = secureOperationURL;
    }
    return true;
}

// A record ticked or unticked: its row is shown in bold while ticked.
function recordClick(form) {
    var boxes = recordBoxes(form);
    for (var i = 0; i < boxes.length; i++) boxes[i].parentNode.parentNode.style.fontWeight = boxes[i].checked ? "bold" : "";
}

// Disables the buttons of the operations that the page lists as disabled.
function disableOperations(form) {
    for (var i = 0; i < operationsNo; i++) {
        if (arrOperations[i].disabled && form.elements[arrOperations[i].id]) form.elements[arrOperations[i].id].disabled = true;
    }
}

// The menu frame (the first column of the top frameset) hidden and shown again.
function setLeftFrame(cols, hide, show) {
    top.document.getElementsByTagName("frameset")[0].cols = cols;
    document.getElementById("leftFrame-hide").style.display = hide;
    document.getElementById("leftFrame-show").style.display = show;
}

function hideLeftFrame() {
    setLeftFrame("0,*", "none", "");
}

function showLeftFrame() {
    setLeftFrame("25%,*", "", "none");
}
