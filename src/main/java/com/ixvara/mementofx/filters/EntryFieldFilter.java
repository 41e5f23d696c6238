/*
 * Filters a link-to-entry field by a chosen set of target entries from the linked library. The
 * editor lists the chosen entries, and its button opens an entry picker that adds more entries.
 * saveRule reads that list back by the id "list". A rule matches when the field refers to any
 * chosen UUID. toExpr writes each UUID as URL-safe Base64 for the expression.
 */
package com.ixvara.mementofx.filters;

import com.google.api.client.util.Base64;
import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public class EntryFieldFilter implements IFieldFilter<EntryFieldFilter.EntryFieldFilterRule> {
	@Override
	public Node createFilterOption(EntryFieldFilterRule rule, FieldTemplate fieldTemplate) {
		// The library is the one the field links to, taken from the template.
		LocalLibrary library = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(fieldTemplate));

		ListView<Entry> list = new EntriesListViewBuilder(library.getUuid(), 3, null)
				.defaultContextMenu(false, true)
				.build(new ArrayList<>());
		// The list is hidden, and takes no layout space, while it has no entries.
		list.managedProperty().bind(list.visibleProperty());
		list.visibleProperty().bind(Bindings.isEmpty(list.getItems()).not());
		list.setId("list");
		list.setMinHeight(70);
		// Saved UUIDs that no longer resolve to an entry are dropped from the editor, so they
		// disappear on the next save.
		list.getItems().setAll(rule.uuids.stream().map(
				        uuid -> ModelUtils.getEntry(library.getUuid(), uuid))
				.filter(Objects::nonNull)
				.collect(Collectors.toList()));

		Button selectButton = new Button(CommonStrings.getString("select"));
		selectButton.setOnAction(
				event -> {
					List<Entry> selectedEntries = MementoApp.app.openSelectEntry(library.getUuid(), event);
					// A null result adds nothing. The same entry can be added twice, but saveRule
					// collapses duplicates.
					if (selectedEntries != null) {
						list.getItems().addAll(selectedEntries);
					}
				});

		return new VBox(5, list, selectButton);
	}

	@Override
	public String toExpr(String fieldName, EntryFieldFilterRule rule, FieldTemplate fieldTemplate) {
		// Example: for the UUID "ab" with fieldName f, this gives any(f, # in ["YWI"]), which is
		// unpadded URL-safe Base64 of the string's bytes.
		return "any(" + fieldName + ", # in [" +
				rule.uuids.stream()
						.map(s -> "\"" + Base64.encodeBase64URLSafeString(s.getBytes()) + "\"")
						.collect(Collectors.joining(",")) + "])";
	}

	@Override
	public EntryFieldFilterRule saveRule(Node node) {
		ListView<Entry> list = (ListView<Entry>) node.lookup("#list");
		EntryFieldFilterRule rule = new EntryFieldFilterRule();
		// The LinkedHashSet keeps the list order and drops repeated UUIDs.
		rule.uuids.addAll(list.getItems().stream().map(Entry::getUUID).collect(Collectors.toList()));
		return rule;
	}

	@Override
	public EntryFieldFilterRule createDefaultRules() {
		return new EntryFieldFilterRule();
	}

	public static class EntryFieldFilterRule implements IFilterRules {
		@SerializedName("ids")
		protected Set<String> uuids = new LinkedHashSet<>();

		@Override
		public boolean test(EntryField field) {
			// A field with no refs never matches.
			if (field.getContent().getRefs() == null) {
				return false;
			}

			for (String uuid : field.getContent().getRefs()) {
				if (uuids.contains(uuid)) {
					return true;
				}
			}
			return false;
		}
	}


}
