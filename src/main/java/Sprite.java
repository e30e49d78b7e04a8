/**
 * A sprite's frame sizes and animations. The art itself is not part of this project: the sprites
 * that Game creates are blank placeholders that only give the sizes.
 */
public class Sprite {
    /**
     * Width and height of each frame, in pairs.
     */
    private int[] frameSizes;
    /**
     * For each animation, the frame shown at each step.
     */
    private int[][] animations;

    public Sprite(int[] frameSizes, int[][] animations) {
        // The arrays are kept as passed, not copied, so a caller's later changes show here.
        this.frameSizes = frameSizes;
        this.animations = animations;
    }

    public int frameIndex(int animation, int frame) {
        // On Game's sprite 9, animation 9, step 0 gives frame 1; an empty animation has no step 0
        // and throws.
        return animations[animation][frame];
    }

    public int frameWidth(int frameIndex) {
        // Frame f's width sits at 2f and its height at 2f + 1: frame 1 of sprite 9 reads indices 2
        // and 3, giving 20 by 30.
        return frameSizes[frameIndex << 1];
    }

    public int frameHeight(int frameIndex) {
        return frameSizes[(frameIndex << 1) + 1];
    }
}
