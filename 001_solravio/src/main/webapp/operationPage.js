// The operation page's script: the form is sent only with its required fields (nonNullList) filled.
function validate(form) {
    for (var name in nonNullList) {
        var field = form.elements[name] || form[name];
        if (field && field.value != null && field.value.replace(/\s+/g, "") == "") {
            alert("\"" + nonNullList[name] + "\" " + LOC_MSG_REQUIRED);
            return false;
        }
    }
    return true;
}

// Called when the page loads: the forms have no drop-down lists or collections that need handlers.
function BE_setDropDownHandlers() {
}

function initCollectionChangeListeners() {
}
