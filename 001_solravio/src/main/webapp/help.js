// Context help: requestHelp(args) shows the help of contextHelp?args in the page's div "contextHelp" + args.
function requestHelp(args) {
    var div = document.getElementById("contextHelp" + args);
    var request = new XMLHttpRequest();
    request.open("GET", "contextHelp?" + args, true);
    request.onreadystatechange = function() {
        if (request.readyState == 4 && div) {
            div.innerHTML = request.responseText + "<a href=\"#\" onclick=\"this.parentNode.innerHTML = ''; return false;\">"
                + hideMessage + "</a>";
        }
    };
    request.send(null);
}
