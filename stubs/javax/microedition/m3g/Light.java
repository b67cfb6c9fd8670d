// Stand-in for the JSR 184 class javax.microedition.m3g.Light, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Light extends Node {
    private float constantAttenuation = 1;
    private float linearAttenuation;
    private float quadraticAttenuation;
    private int color = 0x00FFFFFF;
    private int mode = 129; // DIRECTIONAL
    private float intensity = 1;
    private float spotAngle = 45;
    private float spotExponent;

    public void setAttenuation(float constant, float linear, float quadratic) {
        constantAttenuation = constant;
        linearAttenuation = linear;
        quadraticAttenuation = quadratic;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * M3G throws IllegalArgumentException for a spot angle outside [0, 90] or an exponent outside
     * [0, 128]; this stub stores any value.
     */
    public void setSpotAngle(float angle) {
        spotAngle = angle;
    }

    public void setSpotExponent(float exponent) {
        spotExponent = exponent;
    }
}
