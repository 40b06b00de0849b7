// Plain stand-in for the map page: no tile server can be reached, so it shows the position as text,
// a marker on a 360x180 degree frame, and which layers are switched on.
var centre = null;
var marker = null;

function show() {
  var text = "";
  if (marker) {
    text += "Position " + marker[0].toFixed(5) + ", " + marker[1].toFixed(5);
    var dot = document.getElementById("marker");
    dot.style.left = ((marker[1] + 180) / 360 * 100) + "%";
    dot.style.top = ((90 - marker[0]) / 180 * 100) + "%";
    dot.style.display = "block";
  }
  if (centre) {
    text += "<br/>Centre " + centre[0].toFixed(5) + ", " + centre[1].toFixed(5);
  }
  document.getElementById("position").innerHTML = text;
}

function updateView(lat, lon) {
  centre = [lat, lon];
  marker = [lat, lon];
  show();
}

function updateViewWithoutCenter(lat, lon) {
  marker = [lat, lon];
  show();
}

function updateMap(rdaRafa, waip, wab, locator) {
  var names = ["RDA/RAFA", "WAIP", "WAB", "Locator"];
  var flags = [rdaRafa, waip, wab, locator];
  var on = [];
  for (var i = 0; i < flags.length; i++) {
    if (flags[i] == 1) on.push(names[i]);
  }
  document.getElementById("layers").innerHTML = "Layers: " + (on.length ? on.join(", ") : "none");
}
