/*
 * Builds the filter editor and the stored rule for a field that holds a list of embedded objects,
 * where each attribute of the object can have its own filter. createFilterOption keeps a map from
 * attribute template to its editor node as user data on the layout with id
 * "attributesFiltersLayout", and addAttributeFilter fills that map. saveRule finds the map again
 * by that id and asks each attribute's own filter to save its node, keyed by attribute UUID. An
 * entry matches when at least one embedded object passes all the attribute rules. For JSON, each
 * rule is written with a "property_type" code so that parsing can pick the right concrete rule
 * class.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public class EmbeddedFieldFilter implements IFieldFilter<EmbeddedFieldFilter.LibraryFilterEmbeddedObjectRules> {
	@Override
	public Node createFilterOption(LibraryFilterEmbeddedObjectRules rule, FieldTemplate fieldTemplate) {
		// The id and the user-data map set below are the only link to saveRule, which finds this
		// layout with a lookup on "#attributesFiltersLayout".
		VBox filtersLayout = new VBox(5);
		filtersLayout.setPrefWidth(280);
		filtersLayout.setId("attributesFiltersLayout");
		Map<FieldTemplate, Node> attributesNodes = new HashMap<>();
		filtersLayout.setUserData(attributesNodes);

		MenuButton addFilterButton = new MenuButton();
		addFilterButton.setText(CommonStrings.getString("attributes.add"));

		// The cast requires the template's controller to be an EmbeddedObjectFieldController.
		List<FieldTemplate> attributes = ((EmbeddedObjectFieldController)fieldTemplate.getController()).getAttributeTemplates(fieldTemplate);

		// Only attributes whose controller supplies a filter are offered. Each menu item adds a
		// new editor with the attribute's default rules, because it passes a null rule.
		attributes.stream()
				.filter(t -> t.getController().getFilter() != null)
				.sorted()
				.map(f -> {
					MenuItem addField = new MenuItem(f.getTitle());
					addField.setOnAction(event -> addAttributeFilter(filtersLayout, f, null));
					return addField;
				})
				.forEach(mi -> addFilterButton.getItems().add(mi));

		// Restores saved rules by matching each key against an attribute UUID. Keys with no
		// matching attribute are dropped without notice.
		rule.entrySet().forEach(e -> {
			attributes.stream()
					.filter(a -> a.getUuid().equals(e.getKey()))
					.findFirst()
					.ifPresent(a -> {
						addAttributeFilter(filtersLayout, a, e.getValue());
					});
		});

		return new ScrollPane(new VBox(5, filtersLayout, addFilterButton));
	}

	private void addAttributeFilter(VBox layout, FieldTemplate attributeTemplate, IFilterRules rule) {
		Map<FieldTemplate, Node> attributesNodes = (Map) layout.getUserData();
		Node node = attributeTemplate.getController().getFilter().createFilterOption(rule != null ? rule : attributeTemplate.getController().getFilter().createDefaultRules(), attributeTemplate);
		layout.getChildren().add(new VBox(5, new Label(attributeTemplate.getTitle()), node));
		// The map is keyed by template, so adding the same attribute twice replaces the earlier
		// entry. Both editors stay in the layout, but saveRule reads only the last one added.
		attributesNodes.put(attributeTemplate, node);
	}

	@Override
	public LibraryFilterEmbeddedObjectRules saveRule(Node node) {
		Map<FieldTemplate, Node> attributesNodes = (Map) node.lookup("#attributesFiltersLayout").getUserData();

		LibraryFilterEmbeddedObjectRules rules = new LibraryFilterEmbeddedObjectRules();
		attributesNodes.entrySet().forEach(e -> {
			rules.put(e.getKey().getUuid(), e.getKey().getController().getFilter().saveRule(e.getValue()));
		});
		return rules;
	}

	@Override
	public LibraryFilterEmbeddedObjectRules createDefaultRules() {
		return new LibraryFilterEmbeddedObjectRules();
	}

	public static class LibraryFilterEmbeddedObjectRules extends HashMap<String, IFilterRules> implements IFilterRules {
		@Override
		public boolean test(EntryField field) {
			// An empty rule map matches every field, even one with no objects.
			if (this.isEmpty()) return true;
			List<EmbeddedObjectFieldController.EmbeddedObject> objects = ((EmbeddedObjectFieldController)field.getController()).getObjectsWithProperties(field);
			if (objects.isEmpty()) return false;

			// Example: with rules {colour: red, size: > 5} and objects [(red, 3), (red, 7)], the
			// first object fails on size and the second passes both rules, so the result is true.
			for(EmbeddedObjectFieldController.EmbeddedObject object : objects) {
				boolean all = this.entrySet().stream().allMatch(r -> {
					EntryField f = object.getPropertyById(r.getKey()).orElse(null);
					// If an object lacks the rule's property, that rule fails for that object.
					if (f == null) return false;
					return r.getValue().test(f);
				});
				if (all) return true;
			}

			return false;
		}

		@Override
		public String toJson() {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(LibraryFilterEmbeddedObjectRules.class, new LibraryFilterEmbeddedObjectRulesSerializer());
			return gsonBuilder.create().toJson(this);
		}

		public static LibraryFilterEmbeddedObjectRules parse(String json) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(LibraryFilterEmbeddedObjectRules.class, new LibraryFilterEmbeddedObjectRulesDeserializer());
			return gsonBuilder.create().fromJson(json, LibraryFilterEmbeddedObjectRules.class);
		}
	}

	public static class LibraryFilterEmbeddedObjectRulesSerializer implements JsonSerializer<LibraryFilterEmbeddedObjectRules> {
		@Override
		public JsonElement serialize(LibraryFilterEmbeddedObjectRules src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();
			// Each rule stores the code of its field type so it can be restored with the right class
			src.forEach((k, v) -> {
				// A rule whose class matches no known field type is left out of the JSON.
				findFieldTypeByFilter(v).ifPresent(ft -> {
					JsonObject ruleJson = ModelUtils.gson.toJsonTree(v).getAsJsonObject();
					ruleJson.addProperty("property_type", ft.getCode());
					jsonObject.add(k, ruleJson);
				});
			});
			return jsonObject;
		}

		/**
		 * Finds a field type by comparing the class of each type's default rules with the class of
		 * this rule. If several types share a rule class, the first in listTypes order wins.
		 */
		private Optional<FieldControllerBase> findFieldTypeByFilter(IFilterRules rules) {
			return FieldControllerBase.listTypes()
					.stream()
					.filter(t -> t.getFilter() != null)
					.filter(t -> t.getFilter().createDefaultRules().getClass().equals(rules.getClass()))
					.findFirst();
		}
	}

	public static class LibraryFilterEmbeddedObjectRulesDeserializer implements JsonDeserializer<LibraryFilterEmbeddedObjectRules> {
		@Override
		public LibraryFilterEmbeddedObjectRules deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			LibraryFilterEmbeddedObjectRules rules = new LibraryFilterEmbeddedObjectRules();

			json.getAsJsonObject().entrySet().forEach(e -> {
				JsonObject ruleJson = e.getValue().getAsJsonObject();
				JsonElement propertyType = ruleJson.get("property_type");
				// Entries with no "property_type", or with a code that has no controller, are
				// skipped.
				if (propertyType != null) {
					FieldControllerBase controller = FieldControllerBase.getController(propertyType.getAsString());
					if (controller != null) {
						// Each rule is parsed a second time into the concrete class chosen by its
						// controller. Gson ignores the extra "property_type" member.
						IFilterRules rule = ModelUtils.gson.fromJson(ruleJson.toString(), controller.getFilter().createDefaultRules().getClass());
						rules.put(e.getKey(), rule);
					}
				}
			});
			return rules;
		}
	}
}
