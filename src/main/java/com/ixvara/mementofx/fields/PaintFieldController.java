/*
 * A drawing ("signature") field built on the image field. The card editor offers a draw button
 * that opens a window-modal PaintDialog configured from the template's PaintOptions. It saves the
 * returned image as a PNG in the field's local files directory and appends an edit node for that
 * file to the child container. PaintOptions live as JSON in the template's string content, and the
 * class defaults apply when that content is empty. The property sheet edits each option by
 * reloading the options, changing one value and saving them back.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.PaintDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.ImagePlaceholderPropertyItem;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.kordamp.ikonli.javafx.FontIcon;

public class PaintFieldController extends ImageFieldController {

	private static final int DEFAULT_SIGNATURE_WIDTH = 400;
	private static final int DEFAULT_SIGNATURE_HEIGHT = 400;
	private static final int DEFAULT_PAINT_COLOR = 0xFF333333;
	private static final int DEFAULT_PAINT_WIDTH = 5;
	private static final int DEFAULT_BACKGROUND_COLOR = 0xFFAAAAAA;

	@Override
	public String getTitle() {
		return "field.type.signature";
	}

	@Override
	public String getCode() {
		return "ft_signature";
	}

	@Override
	protected Node createCardEditNewNode(EntryField field, Pane parent) {
		final Button newPaintButton = new Button(CommonStrings.getString("draw"), new FontIcon("fth-pen-tool"));
		newPaintButton.setMinWidth(110);
		newPaintButton.setOnAction(event -> {
			openNewPaintDialog(field, parent);
		});
		return newPaintButton;
	}

	/**
	 * The dialog is owned by the parent's window. If it is cancelled, nothing is written. An
	 * IOException from writing the PNG is rethrown unchecked, so it reaches the button's event
	 * handler.
	 */
	private void openNewPaintDialog(EntryField field, Pane parent) {
		PaintDialog paintDialog = new PaintDialog(getPaintOptions(field.getTemplate()));
		paintDialog.initOwner(parent.getScene().getWindow());
		paintDialog.initModality(Modality.WINDOW_MODAL);
		paintDialog.setTitle(field.getTemplate().getTitle());
		Optional<WritableImage> result = paintDialog.showAndWait();
		if (result.isPresent()) {
			try {
				File file = getPaintFile(field);
				ImageIO.write(SwingFXUtils.fromFXImage(result.get(), null), "png", file);
				Pane childPane = findChildContainer(parent);
				// The current child count is passed as the new node's index, so the drawing is
				// appended after the existing images.
				childPane.getChildren().add(createCardEditNode(field, file.toURI(), childPane, childPane.getChildren().size()));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The file name comes from the current time at one-second resolution, e.g. "yyyy-MM-dd
	 * HH.mm.ss.png", inside the field's local files directory.
	 */
	private File getPaintFile(EntryField field) {
		return new File(getLocalFieldFilesDir(field),
				new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()) + ".png");
	}

	private PaintOptions getPaintOptions(FieldTemplate template) {
		return PaintOptions.getFromTemplate(template);
	}

	/**
	 * Each callback reloads the options from the template instead of reusing paintOptions. This
	 * keeps values saved through other properties after the sheet was built from being
	 * overwritten. The colour properties are converted between JavaFX Color and int through
	 * ColorUtils.
	 */
	@Override
	public List<PropertySheet.Item> getFieldProperties(FieldTemplate field, ILibraryFieldsGetter controller) {
		PaintOptions paintOptions = PaintOptions.getFromTemplate(field);
		return new FieldPropertiesBuilder()
				.add("surface_width", Integer.class, paintOptions._width,
						width -> getPaintOptions(field).set_width(width).save(field))
				.add("surface_height", Integer.class, paintOptions._height,
						height -> getPaintOptions(field).set_height(height).save(field))
				.add("paint_color", Color.class, ColorUtils.colorFromInt(paintOptions._paintColor),
						color -> getPaintOptions(field).set_paintColor(ColorUtils.colorToInt(color)).save(field))
				.add("back_color", Color.class, ColorUtils.colorFromInt(paintOptions._backgroundColor),
						color -> getPaintOptions(field).set_backgroundColor(ColorUtils.colorToInt(color)).save(field))
				.add("brush_size", Integer.class, paintOptions._paintWidth,
						width -> getPaintOptions(field).set_paintWidth(width).save(field))
				.addRequired(field)
				.addDescription(field)
				.add(new ImagePlaceholderPropertyItem("placeholder", controller, getImageJsonOptions(field).placeholder,
								placeholderSettings -> saveJsonOptions(field, getImageJsonOptions(field).setPlaceholder(placeholderSettings))))
				.build();
	}

	/**
	 * Serializable drawing settings with public fields, so both Gson instances can map them
	 * directly. Fields missing from the stored JSON keep these defaults, because Gson builds the
	 * object through the no-argument constructor.
	 */
	public static class PaintOptions implements Serializable {
		private static final long serialVersionUID = -460768365636834410L;

		public int _width = PaintFieldController.DEFAULT_SIGNATURE_WIDTH;
		public int _height = PaintFieldController.DEFAULT_SIGNATURE_HEIGHT;
		public int _paintColor = PaintFieldController.DEFAULT_PAINT_COLOR;
		public int _backgroundColor = PaintFieldController.DEFAULT_BACKGROUND_COLOR;
		public int _paintWidth = PaintFieldController.DEFAULT_PAINT_WIDTH;

		/**
		 * Reads the first content entry of the template; a null or empty string yields the
		 * defaults.
		 */
		public static PaintOptions getFromTemplate(FieldTemplate field) {
			String val = field.getContents().get(0).getStringContent();
			return StringUtils.isEmpty(val)
					? new PaintOptions()
					: new Gson().fromJson(val, PaintOptions.class);
		}

		/**
		 * Writes all five fields as JSON into the template's content string, using the shared
		 * ModelUtils.gson.
		 */
		public void save(FieldTemplate field) {
			field.getContent().setStringContent(ModelUtils.gson.toJson(this));
		}

		public PaintOptions set_width(int _width) {
			this._width = _width;
			return this;
		}

		public PaintOptions set_height(int _height) {
			this._height = _height;
			return this;
		}

		public PaintOptions set_paintColor(int _paintColor) {
			this._paintColor = _paintColor;
			return this;
		}

		public PaintOptions set_backgroundColor(int _backgroundColor) {
			this._backgroundColor = _backgroundColor;
			return this;
		}

		public PaintOptions set_paintWidth(int _paintWidth) {
			this._paintWidth = _paintWidth;
			return this;
		}
	}

	@Override
	public String getIconId() {
		return "mdi2d-draw";
	}

}
