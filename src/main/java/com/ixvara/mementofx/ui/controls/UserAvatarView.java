/*
 * Renders a user's avatar in a pane sized by its preferred width and height. Either an image is
 * shown clipped to a rounded rectangle, or, when the profile has no avatar, the initials of the
 * display name are drawn in white over that rectangle. The rectangle is filled with a color picked
 * by hashing the initials. Preferred size must be set before load, since the clip, image size and
 * font size are all computed from it at call time.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.utils.ColorUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

import org.jetbrains.annotations.NotNull;

public class UserAvatarView extends StackPane {
    private static final double CORNER_RADIUS_RATIO = 0.2;

    public static DisplayImageOptions avatarsDisplayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    public void load(Image image) {
        Rectangle roundedRect = createRoundedRectangle();
        ImageView imageView = createImageView(roundedRect);
        imageView.setImage(image);
        getChildren().add(imageView);
    }

    public void load(UserProfileModel3 profile) {
        Rectangle roundedRect = createRoundedRectangle();

        if (profile.getAvatar() != null) {
            ImageView imageView = createImageView(roundedRect);
            // The image is requested at twice the preferred size, for example 80x80 pixels for a
            // 40x40 view, and then scaled down by the fit size.
            ImageLoader.getInstance().displayImage(profile.getAvatar(), imageView, new ImageSize((int)getPrefWidth() * 2, (int)getPrefHeight() * 2), avatarsDisplayOptions);
            getChildren().add(imageView);
        } else {

            // Initials are the first character of each space-separated word, and empty parts from
            // repeated spaces are skipped: "Ada  Lovelace" gives "AL".
            StringBuilder letters = new StringBuilder();
            for (String part : profile.getDisplayName().split(" ")) {
                if (!part.isEmpty()) {
                    letters.append(part.charAt(0));
                }
            }

            Text text = new Text(letters.toString().toUpperCase());
            text.setTextAlignment(TextAlignment.CENTER);
            text.setBoundsType(TextBoundsType.VISUAL);
            // Font size is the preferred width less 18, for example 22 for a 40-wide avatar.
            text.setFont(new Font("Roboto Thin", getPrefWidth() - 18));
            text.setFill(Color.WHITE);

            // The color depends only on the initials, so the same initials always get the same
            // color.
            roundedRect.setFill(ColorUtils.colorFromInt(ColorGenerator.MATERIAL.getColor(letters.toString())));

            getChildren().addAll(roundedRect, text);

            setAlignment(Pos.CENTER);
        }
    }

    @NotNull
    public ImageView createImageView(Node clip) {
        ImageView imageView = new ImageView();

        imageView.setFitWidth(getPrefWidth());
        imageView.setFitHeight(getPrefHeight());
        imageView.setPreserveRatio(true);

        imageView.setClip(clip);
        return imageView;
    }

    @NotNull
    public Rectangle createRoundedRectangle() {
        double width = getPrefWidth();
        double height = getPrefHeight();
        // Arc size is 20% of the shorter side: a 40x30 avatar gets arcs of 6.
        double cornerRadius = Math.min(width, height) * CORNER_RADIUS_RATIO;

        Rectangle rect = new Rectangle(width, height);
        rect.setArcWidth(cornerRadius);
        rect.setArcHeight(cornerRadius);
        return rect;
    }

    @Deprecated
    @NotNull
    public Rectangle createCircle() {
        // Returns the same rounded rectangle as createRoundedRectangle, not a circle.
        return createRoundedRectangle();
    }

    /**
     * Maps any key to one entry of a fixed color palette using the key's hash code.
     */
    public static class ColorGenerator {
        public static ColorGenerator MATERIAL = ColorGenerator.create(Arrays.asList(
                0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd,
                0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1,
                0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
                0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae));

        private final List<Integer> mColors;

        public static ColorGenerator create(List<Integer> colorList) {
            return new ColorGenerator(colorList);
        }

        private ColorGenerator(List<Integer> colorList) {
            mColors = colorList;
        }

        public int getColor(Object key) {
            // Math.abs makes a negative hash usable as an index: with 17 colors, a hash of -20
            // picks index 20 % 17 = 3.
            return mColors.get(Math.abs(key.hashCode()) % mColors.size()).intValue();
        }
    }
}
