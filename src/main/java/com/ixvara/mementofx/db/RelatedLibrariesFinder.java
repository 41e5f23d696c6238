/*
 * Collects the libraries tied to a root library: the libraries its link-to-entry fields point to,
 * plus every master library that links to it. A set merges ids that appear in both.
 */
package com.ixvara.mementofx.db;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RelatedLibrariesFinder {
    private final LocalLibrary rootLibrary;

    public RelatedLibrariesFinder(LocalLibrary rootLibrary) {
        this.rootLibrary = rootLibrary;
    }

    public List<LocalLibrary> search() {
        Collection<FieldTemplate> fields = ModelUtils.getFields(rootLibrary.getUuid());
        Set<String> ids = new HashSet<>(fields.stream().filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .map(LinkToEntryFieldController::getSlaveLibraryUUID).collect(Collectors.toSet()));
        ids.addAll(ModelUtils.allMasterLibraries(rootLibrary.getUuid()).map(LocalLibrary::getUuid).collect(Collectors.toSet()));
        // Blank ids and ids with no stored library are dropped; sorting uses LocalLibrary's
        // natural order.
        return ids.stream().filter(StringUtils::isNotEmpty).map(Database.DB.libraries()::get).filter(Objects::nonNull).sorted().collect(Collectors.toList());
    }
}
