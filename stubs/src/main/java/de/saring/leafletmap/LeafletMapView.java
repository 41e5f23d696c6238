// Stand-in for the Leaflet map library's LeafletMapView (the real library is served by no
// registry reachable here, and map tiles come from a host out of reach). It draws its own page in
// a WebView: the markers on a plain canvas (equirectangular, no tiles), with zoom buttons, a scale,
// a layer choice and the mouse events the map's users listen to.
package de.saring.leafletmap;

import com.google.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class LeafletMapView extends StackPane {

    public interface MarkerContextMenuListener {
        Object onContextMenu(String markerId, double x, double y);
    }

    private final WebView webView = new WebView();
    private final WebEngine engine = webView.getEngine();
    private final Bridge bridge = new Bridge();
    private Function<String, ?> markerClickListener;
    private Function<String, ?> markerDoubleClickListener;
    private MarkerContextMenuListener markerContextMenuListener;
    private Function<LatLong, ?> mapClickListener;
    private Function<LatLong, ?> mapDoubleClickListener;
    private Function<String, ?> layerChangeListener;
    private BiFunction<String, LatLng, ?> markerDragCallback;
    private int markerCount;

    public LeafletMapView() {
        webView.setContextMenuEnabled(false);
        getChildren().add(webView);
    }

    /** Loads the page; completes with SUCCEEDED once it can take markers, or with the failed state. */
    public CompletableFuture<Worker.State> displayMap(MapConfig config) {
        CompletableFuture<Worker.State> result = new CompletableFuture<>();
        engine.getLoadWorker().stateProperty().addListener((o, oldState, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                ((JSObject) engine.executeScript("window")).setMember("javaBridge", bridge);
                String layer = config.layers.contains(config.layer) ? config.layer : config.layers.get(0);
                call("init", config.layers, layer, config.initialCenter.getLatitude(), config.initialCenter.getLongitude(),
                        config.zoomControlConfig.show, corner(config.zoomControlConfig.position),
                        config.scaleControlConfig.show, corner(config.scaleControlConfig.position),
                        config.scaleControlConfig.metric, config.clustering);
                result.complete(state);
            } else if (state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                result.complete(state);
            }
        });
        engine.loadContent(PAGE);
        return result;
    }

    private static String corner(ControlPosition position) {
        return position.name().toLowerCase().replace('_', '-');
    }

    private Object call(String function, Object... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i > 0 ? "," : "").append(toJs(args[i]));
        }
        return engine.executeScript(script.append(')').toString());
    }

    private static String toJs(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(",", list.stream().map(LeafletMapView::toJs).toList()) + "]";
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            s.append(c < 0x20 || c == '"' || c == '\\' || c == '<' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }

    public void setView(LatLong center, int zoom) {
        // Leaflet's setView clamps the zoom to the map's limits; this stores any value, even
        // beyond the 0 to 18 that the buttons and wheel keep.
        call("setView", center.getLatitude(), center.getLongitude(), zoom);
    }

    /** Shows all markers. */
    public void fitBonds() {
        call("fitAll");
    }

    /**
     * Adds a marker; the returned name removes it, while the id is what the listeners get.
     * description is HTML shown when the marker is clicked.
     */
    public String addMarker(LatLong position, String title, String description, String iconName, String id, boolean draggable) {
        String name = "marker" + (++markerCount);
        call("addMarker", name, id, position.getLatitude(), position.getLongitude(), title, description, iconName, draggable);
        return name;
    }

    public void removeMarker(String markerName) {
        call("removeMarker", markerName);
    }

    public void removeMarkerById(String id) {
        call("removeMarkerById", id);
    }

    public void setMarkerPopup(String id, String html) {
        call("setPopup", id, html);
    }

    public void clearMarkersAndTracks() {
        call("clearMarkers");
    }

    /** Registers a marker icon of the colour (hex, no '#') and returns its name. */
    public String addColorIcon(String color) {
        String name = "color_" + color;
        call("addIcon", name, "#" + color);
        return name;
    }

    /** Marker listeners work from the start; kept for the callers that ask for them after adding markers. */
    public void initMarkerListeners() {
        call("redraw");
    }

    public void setMarkerClickListener(Function<String, ?> listener) {
        markerClickListener = listener;
    }

    public void setMarkerDoubleClickListener(Function<String, ?> listener) {
        markerDoubleClickListener = listener;
    }

    /** Gets the marker id and the point relative to this view. */
    public void setMarkerContextMenuListener(MarkerContextMenuListener listener) {
        markerContextMenuListener = listener;
    }

    public void setMapClickListener(Function<LatLong, ?> listener) {
        mapClickListener = listener;
    }

    public void setMapDoubleClickListener(Function<LatLong, ?> listener) {
        mapDoubleClickListener = listener;
    }

    public void setLayerChangeListener(Function<String, ?> listener) {
        layerChangeListener = listener;
    }

    public void setMarkerDragCallback(BiFunction<String, LatLng, ?> callback) {
        markerDragCallback = callback;
    }

    public LatLng getMapCenter() {
        return new LatLng(((Number) call("centerLat")).doubleValue(), ((Number) call("centerLng")).doubleValue());
    }

    public int getMapZoom() {
        return ((Number) call("getZoom")).intValue();
    }

    /** Called from the page's script. */
    public class Bridge {
        public void markerClick(String id) {
            if (markerClickListener != null) markerClickListener.apply(id);
        }

        public void markerDoubleClick(String id) {
            if (markerDoubleClickListener != null) markerDoubleClickListener.apply(id);
        }

        public void markerContextMenu(String id, double x, double y) {
            if (markerContextMenuListener != null) markerContextMenuListener.onContextMenu(id, x, y);
        }

        public void mapClick(double lat, double lng) {
            if (mapClickListener != null) mapClickListener.apply(new LatLong(lat, lng));
        }

        public void mapDoubleClick(double lat, double lng) {
            if (mapDoubleClickListener != null) mapDoubleClickListener.apply(new LatLong(lat, lng));
        }

        public void markerDrag(String id, double lat, double lng) {
            if (markerDragCallback != null) markerDragCallback.apply(id, new LatLng(lat, lng));
        }

        public void layerChange(String layer) {
            if (layerChangeListener != null) layerChangeListener.apply(layer);
        }
    }

    /**
     * Leaflet's default Web Mercator spaces latitude wider toward the poles and stops near 85
     * degrees, and its scale control measures at the centre's latitude. This page spaces latitude
     * evenly with no limit, and its scale uses a fixed distance per degree at every latitude. So
     * away from the equator, positions, fitAll's zoom and the scale differ from the library's map.
     * Leaflet also zooms the wheel around the pointer, while here the centre stays put.
     */
    private static final String PAGE = """
            <!DOCTYPE html><html><head><style>
            html,body{margin:0;height:100%;overflow:hidden;font:12px sans-serif}
            #map{position:absolute;top:0;left:0;width:100%;height:100%}
            .ctl{position:absolute;margin:8px;background:#fff;border:1px solid #999;border-radius:3px;padding:2px}
            .top-left{top:0;left:0}.top-right{top:0;right:0}.bottom-left{bottom:0;left:0}.bottom-right{bottom:0;right:0}
            .ctl button{width:24px;height:24px;display:block}
            #popup{position:absolute;display:none;background:#fff;border:1px solid #999;border-radius:3px;padding:4px 6px;max-width:220px}
            #layers{position:absolute;top:0;right:0;margin:8px}
            </style></head><body>
            <canvas id="map"></canvas><div id="popup"></div><select id="layers"></select>
            <script>
            var S={lat:0,lng:0,zoom:2,markers:[],icons:{redIcon:'#d33'},layer:'',cluster:false,metric:true,scale:null};
            var cv=document.getElementById('map'),cx=cv.getContext('2d'),pop=document.getElementById('popup');
            function ppd(){return 256*Math.pow(2,S.zoom)/360;}
            function toXY(lat,lng){return {x:cv.width/2+(lng-S.lng)*ppd(),y:cv.height/2-(lat-S.lat)*ppd()};}
            function toLL(x,y){return {lat:S.lat-(y-cv.height/2)/ppd(),lng:S.lng+(x-cv.width/2)/ppd()};}
            function init(layers,layer,lat,lng,zoomShow,zoomPos,scaleShow,scalePos,metric,cluster){
              var sel=document.getElementById('layers');
              layers.forEach(function(l){var o=document.createElement('option');o.text=l;sel.add(o);});
              sel.value=layer;S.layer=layer;S.lat=lat;S.lng=lng;S.cluster=cluster;S.metric=metric;
              sel.onchange=function(){S.layer=sel.value;redraw();javaBridge.layerChange(sel.value);};
              if(zoomShow){var z=document.createElement('div');z.className='ctl '+zoomPos;
                z.innerHTML='<button id="zin">+</button><button id="zout">-</button>';document.body.appendChild(z);
                document.getElementById('zin').onclick=function(){S.zoom=Math.min(18,S.zoom+1);redraw();};
                document.getElementById('zout').onclick=function(){S.zoom=Math.max(0,S.zoom-1);redraw();};}
              if(scaleShow){S.scale=document.createElement('div');S.scale.className='ctl '+scalePos;
                S.scale.style.marginLeft=zoomShow&&zoomPos==scalePos?'44px':'8px';document.body.appendChild(S.scale);}
              window.onresize=redraw;redraw();}
            function setView(lat,lng,zoom){S.lat=lat;S.lng=lng;S.zoom=zoom;redraw();}
            function fitAll(){if(!S.markers.length)return;if(!cv.clientWidth){setTimeout(fitAll,100);return;}
              var a=S.markers.map(function(m){return m.lat;}),b=S.markers.map(function(m){return m.lng;});
              var la0=Math.min.apply(0,a),la1=Math.max.apply(0,a),ln0=Math.min.apply(0,b),ln1=Math.max.apply(0,b);
              S.lat=(la0+la1)/2;S.lng=(ln0+ln1)/2;var span=Math.max(la1-la0,ln1-ln0,0.001);
              var px=Math.max(50,Math.min(cv.clientWidth,cv.clientHeight)-60);
              S.zoom=Math.max(0,Math.min(18,Math.floor(Math.log(px*360/256/span)/Math.LN2)));redraw();}
            function addIcon(name,color){S.icons[name]=color;}
            function addMarker(name,id,lat,lng,title,desc,icon,drag){S.markers.push({name:name,id:id,lat:lat,lng:lng,title:title,desc:desc,icon:icon,drag:drag});redraw();}
            function removeMarker(name){S.markers=S.markers.filter(function(m){return m.name!=name;});redraw();}
            function removeMarkerById(id){S.markers=S.markers.filter(function(m){return m.id!=id;});pop.style.display='none';redraw();}
            function setPopup(id,html){S.markers.forEach(function(m){if(m.id==id)m.desc=html;});}
            function clearMarkers(){S.markers=[];pop.style.display='none';redraw();}
            function centerLat(){return S.lat;} function centerLng(){return S.lng;} function getZoom(){return S.zoom;}
            function groups(){var g=[];S.markers.forEach(function(m){var p=toXY(m.lat,m.lng);
              var near=S.cluster&&g.filter(function(c){return Math.abs(c.x-p.x)<20&&Math.abs(c.y-p.y)<20;})[0];
              if(near)near.list.push(m);else g.push({x:p.x,y:p.y,list:[m]});});return g;}
            function redraw(){if(!cv.clientWidth||!cv.clientHeight){setTimeout(redraw,100);return;}cv.width=cv.clientWidth;cv.height=cv.clientHeight;
              cx.fillStyle=S.layer=='Dark'?'#2b3035':'#e8eef2';cx.fillRect(0,0,cv.width,cv.height);
              cx.strokeStyle=S.layer=='Dark'?'#444':'#cfd8dc';var step=S.zoom<3?30:S.zoom<6?10:S.zoom<9?1:0.1;
              for(var l=-180;l<=180;l+=step){var p=toXY(0,l);if(p.x>=0&&p.x<=cv.width){cx.beginPath();cx.moveTo(p.x,0);cx.lineTo(p.x,cv.height);cx.stroke();}}
              for(var l=-90;l<=90;l+=step){var p=toXY(l,0);if(p.y>=0&&p.y<=cv.height){cx.beginPath();cx.moveTo(0,p.y);cx.lineTo(cv.width,p.y);cx.stroke();}}
              groups().forEach(function(c){var m=c.list[0];cx.fillStyle=S.icons[m.icon]||'#d33';cx.beginPath();
                if(c.list.length>1){cx.arc(c.x,c.y,12,0,7);cx.fill();cx.fillStyle='#fff';cx.textAlign='center';cx.fillText(c.list.length,c.x,c.y+4);}
                else{cx.arc(c.x,c.y-10,7,0,7);cx.fill();cx.beginPath();cx.moveTo(c.x-6,c.y-7);cx.lineTo(c.x,c.y);cx.lineTo(c.x+6,c.y-7);cx.fill();
                  cx.fillStyle=S.layer=='Dark'?'#eee':'#222';cx.textAlign='left';if(m.title)cx.fillText(m.title,c.x+9,c.y-6);}});
              if(S.scale){var km=100/ppd()*111.32;S.scale.textContent=S.metric?(km<1?Math.round(km*1000)+' m':Math.round(km)+' km'):Math.round(km/1.609)+' mi';}}
            function hit(e){var r=null;groups().forEach(function(c){if(Math.abs(e.offsetX-c.x)<9&&e.offsetY<=c.y+3&&e.offsetY>=c.y-20)r=c.list[0];});return r;}
            var drag=null,pan=null,moved=false;
            cv.onmousedown=function(e){if(e.button!=0)return;moved=false;var m=hit(e);
              if(m&&m.drag)drag=m;else pan={x:e.offsetX,y:e.offsetY,lat:S.lat,lng:S.lng};};
            cv.onmousemove=function(e){if(drag){var ll=toLL(e.offsetX,e.offsetY);drag.lat=ll.lat;drag.lng=ll.lng;moved=true;redraw();}
              else if(pan){var d=Math.abs(e.offsetX-pan.x)+Math.abs(e.offsetY-pan.y);if(d>2)moved=true;
                S.lat=pan.lat+(e.offsetY-pan.y)/ppd();S.lng=pan.lng-(e.offsetX-pan.x)/ppd();redraw();}};
            cv.onmouseup=function(){if(drag&&moved)javaBridge.markerDrag(drag.id,drag.lat,drag.lng);drag=null;pan=null;};
            cv.onclick=function(e){if(moved)return;var m=hit(e);pop.style.display='none';
              if(m){if(m.desc){pop.innerHTML=m.desc;pop.style.left=e.offsetX+'px';pop.style.top=(e.offsetY+8)+'px';pop.style.display='block';}
                javaBridge.markerClick(m.id);}
              else{var ll=toLL(e.offsetX,e.offsetY);javaBridge.mapClick(ll.lat,ll.lng);}};
            cv.ondblclick=function(e){var m=hit(e);if(m)javaBridge.markerDoubleClick(m.id);
              else{var ll=toLL(e.offsetX,e.offsetY);javaBridge.mapDoubleClick(ll.lat,ll.lng);}};
            cv.oncontextmenu=function(e){e.preventDefault();var m=hit(e);if(m)javaBridge.markerContextMenu(m.id,e.offsetX,e.offsetY);};
            cv.onwheel=function(e){S.zoom=Math.max(0,Math.min(18,S.zoom+(e.deltaY<0?1:-1)));redraw();};
            </script></body></html>
            """;
}
