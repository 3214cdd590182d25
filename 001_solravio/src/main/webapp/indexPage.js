// The menu frame's script: opens url in the frame name of window win (the menu's onload opens the welcome page).
function setFrameLocation(win, name, url) {
    if (win.frames[name]) win.frames[name].location = url;
}

// The menu's role list (UserRolesWriter): shown while the mouse is over its icon or the list.
var rolesListHiding = null;

function showRolesListPopup() {
    clearTimeout(rolesListHiding);
    document.getElementById("rolesListPopup").style.display = "block";
}

function planRolesListPopupHiding() {
    rolesListHiding = setTimeout(function() { document.getElementById("rolesListPopup").style.display = "none"; }, 500);
}

// At least one role stays ticked: Apply is disabled while none is.
function validateRolesSelection() {
    var ticked = false;
    for (var i = 0; document.getElementById("user_role_" + i); i++) {
        ticked = ticked || document.getElementById("user_role_" + i).checked;
    }
    document.getElementById("applyRolesButton").disabled = !ticked;
}
