// The menu frame's script: opens url in the frame name of window win (the menu's onload opens the welcome page).
function setFrameLocation(win, name, url) {
    if (win.frames[name]) win.frames[name].location = url;
}
