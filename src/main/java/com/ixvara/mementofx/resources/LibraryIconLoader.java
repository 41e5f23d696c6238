/*
 * Turns library icon identifiers into JavaFX Images of a requested square size. Custom icons are
 * Base64 image data kept with the library. Other ids have the form "folder:file" and map to
 * classpath images under /images/libs_icons/. Legacy "std_lib_icon:" ids are translated through an
 * index read lazily from an XML resource, and "inline" ids carry Base64 data after the colon.
 * Whenever an exception is thrown while resolving an icon, loading falls back to the default
 * folder icon.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

public enum LibraryIconLoader {
    /**
     * The single constant GET is the instance callers use, and it owns the lazily built legacy
     * index map.
     */
    GET;

    private static final Logger log = Logger.getLogger(LibraryIconLoader.class.getName());

    private static final String DEFAULT_LIBRARY_ICON_PATH = "/images/libs_icons/flat/folder_blue.png";

    public static final String DEFAULT_ICON_ID = "flat:folder_blue.png";

    private static final String OLD_DEAFULT_ICON_PREFIX = "std_lib_icon:";
    public static final String INLINE_ICON = "inline";

    private Map<String, String> oldIconIndexMap;

    public Image loadLibraryIcon(LibraryDescriptor3 cloudDescriptor, int size){
        // A cloud library uses its custom data only when the icon id starts with "own_lib_icon"
        // and the data is present. Otherwise the id goes through loadIconById and its fallbacks.
        if (cloudDescriptor.mModel.mIcon.startsWith("own_lib_icon") && cloudDescriptor.mCustomIcon != null) {
            return decodeCustomIcon(cloudDescriptor.mCustomIcon, size);
        } else {
            return loadIconById(cloudDescriptor.mModel.mIcon, size);
        }
    }

    public Image loadLibraryIcon(LocalLibrary library, int size){
        // A local library does not check for custom data. A null value makes the Base64 decode
        // throw, which decodeCustomIcon turns into the default icon.
        if (library.getIconId().startsWith("own_lib_icon")) {
            return decodeCustomIcon(library.getOptions().mCustomIcon, size);
        } else {
            return loadIconById(library.getIconId(), size);
        }
    }

    private Image decodeCustomIcon(String iconDataBase64, int size) {
        try {
            byte[] data = Base64.getDecoder().decode(iconDataBase64);
            // The image is stretched to exactly size by size (no ratio preservation), with
            // smoothing on.
            return new Image(new ByteArrayInputStream(data), size, size, false, true);
        } catch (Exception e){
            log.log(Level.WARNING, "Can't decode custom icon", e);
            return loadIconById(DEFAULT_ICON_ID, size);
        }
    }

    /**
     * For example "icon_1:abc" becomes "icon_1:abc.png" and is read from
     * /images/libs_icons/icon_1/abc.png. "flat:folder_blue.png" resolves to the same path as
     * DEFAULT_LIBRARY_ICON_PATH.
     */
    public Image loadIconById(String iconId, int size) {
        Image image = null;
        try {
            if (iconId.startsWith(OLD_DEAFULT_ICON_PREFIX)){
                iconId = getIconIdByOldIndex(iconId);
            } else if (iconId.startsWith("icon_1:") && !iconId.endsWith(".png")) {
                iconId += ".png";
            } else if (iconId.startsWith(INLINE_ICON)) {
                return loadInlineIcon(iconId, size);
            }

            image = new Image(getClass().getResourceAsStream(getIconPathById(iconId)), size, size, false, true);
        } catch (Exception e){
            // The check against the default id stops the recursion. If the default icon itself
            // fails, the method returns null.
            if (!DEFAULT_ICON_ID.equals(iconId)) {
                return loadIconById(DEFAULT_ICON_ID, size);
            }
        }
        return image;
    }

    private Image loadInlineIcon(String iconId, int size) {
        try {
            // The Base64 data is the text between the first and second colon. A missing colon
            // throws, which also falls back to the default icon.
            byte[] data = Base64.getDecoder().decode(iconId.split(":")[1]);
            return new Image(new ByteArrayInputStream(data), size, size, false, true);
        } catch (Exception e){
            log.log(Level.WARNING, "Can't decode inline icon", e);
            return loadIconById(LibraryIconLoader.DEFAULT_ICON_ID, size);
        }
    }

    private String getIconPathById(String iconId) {
        String[] parts = iconId.split(":");
        // An id without a colon makes parts[1] throw; loadIconById catches that and uses the
        // default icon.
        return "/images/libs_icons/" + parts[0] + "/" + parts[1];
    }

    private String getIconIdByOldIndex(String oldIndex) {
        if (oldIconIndexMap == null){
            createOldIconIndexMap();
        }
        // For example "std_lib_icon:7" looks up "7". An index not present in the XML resolves to
        // DEFAULT_ICON_ID.
        String iconId = oldIconIndexMap.get(oldIndex.split(":")[1]);
        return iconId != null ? iconId : DEFAULT_ICON_ID;
    }

    private void createOldIconIndexMap() {
        // The map is built on first use. A duplicate index in the XML makes Collectors.toMap throw
        // IllegalStateException.
        oldIconIndexMap = loadOldIconIndex().stream().collect(Collectors.toMap(OldIconIndexItem::getIconIndex, OldIconIndexItem::getIconId));
    }

    private List<OldIconIndexItem> loadOldIconIndex() {
        try {
            JAXBContext context = JAXBContext.newInstance(OldIconIndexRoot.class);
            Unmarshaller um = context.createUnmarshaller();

            OldIconIndexRoot indexRoot = (OldIconIndexRoot) um.unmarshal(getClass().getResourceAsStream("/xml/lib_icons_old_index.xml"));

            return indexRoot.icons;
        } catch (JAXBException e){
            // The failure is rethrown unchecked. Inside loadIconById it is caught and the default
            // icon is used. The map stays null, so the next legacy id tries loading again.
            throw new RuntimeException(e);
        }
    }


    /**
     * The JAXB mapping expects XML shaped like <icons><i index="...">folder:file</i>...</icons>.
     */
    @XmlRootElement(name = "icons")
    public static class OldIconIndexRoot{

        @XmlElement(name = "i")
        private List<OldIconIndexItem> icons;
    }

    @XmlRootElement(name = "i")
    public static class OldIconIndexItem {
        @XmlAttribute(name = "index")
        private String iconIndex;

        /**
         * The element's text content is the new-style icon id that the legacy index maps to.
         */
        @XmlValue
        private String iconId;

        public String getIconIndex () { return iconIndex; }

        public String getIconId() { return iconId; }
    }

}
