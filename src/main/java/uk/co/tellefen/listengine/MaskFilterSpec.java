/*
 * Stores the parameters of either a blur or an emboss mask filter, so that create can build the
 * matching Android MaskFilter later. Each constructor sets the type code that create switches on.
 */
package uk.co.tellefen.listengine;

import android.graphics.BlurMaskFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;

public class MaskFilterSpec {
    // Blur or Emboss
    private int type;
    private BlurMaskFilter.Blur blurStyle;
    private float radius;
    private float[] direction;
    private float ambient;
    private float specular;

    /**
     * Blur spec: only the radius and the blur style are used.
     */
    public MaskFilterSpec(float r, BlurMaskFilter.Blur style) {
        super();
        type = 1;
        this.blurStyle = style;
        this.radius = r;
    }

    /**
     * Emboss spec: light direction, ambient and specular levels, and the blur radius, passed to
     * EmbossMaskFilter in that order.
     */
    public MaskFilterSpec(float[] d, float a, float s, float r) {
        super();
        type = 2;
        this.radius = r;
        this.ambient = a;
        this.specular = s;
        this.direction = d;
    }

    /**
     * Returns null for a null spec or for any type other than 1 or 2.
     */
    public static MaskFilter create(MaskFilterSpec spec) {
        if (spec != null) switch (spec.type) {
            case 1:
                return new BlurMaskFilter(spec.radius, spec.blurStyle);
            case 2:
                return new EmbossMaskFilter(spec.direction, spec.ambient, spec.specular, spec.radius);
            default:
                return null;
        }
        return null;
    }

    public int getType () {
        return type;
    }

    public BlurMaskFilter.Blur getBlurStyle() {
        return blurStyle;
    }

    public float getAmbient() {
        return ambient;
    }

    public float getSpecular() {
        return specular;
    }

    public float getRadius() {
        return radius;
    }

    public float[] getDirection() {
        return direction;
    }
}
