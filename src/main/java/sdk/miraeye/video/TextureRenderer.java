/*
 * Draws one texture into a framebuffer as a quad fitted to a view size, passing flip, rotate and
 * transform flags to the shader as uniforms. The static initializer builds the shader sources once
 * through ShaderDecoder, and the constructor compiles and links them. Both the constructor and
 * draw therefore need a GL context current on the calling thread, such as one bound through
 * EglCore.makeCurrent. The setters only store state; draw reads that state on every call, uploads
 * coordinates and uniforms, and issues a single triangle-strip draw.
 */
package sdk.miraeye.video;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class TextureRenderer {
    private static final String vertexShaderSource;
    private static final String fragmentShaderSource;
    private static final String surfaceFragmentShaderSource;
    private static final float[] TEXTURE_COORDS;
    /**
     * Order matters: draw reads uniformLocations by index in this order, so index 3 is rotate and
     * index 5 is transformMatrix.
     */
    private static final String[] UNIFORM_NAMES = new String[] {
            "texture", "horizontal", "vertical", "rotate", "transform", "transformMatrix"
    };

    private int program;
    private int[] shaders;
    private int[] uniformLocations;
    private int[] flip;
    private float rotate;
    private int transformEnabled;
    private float[] transformMatrix;
    private Buffer texCoordBuffer;
    private Point viewSize;
    
    /**
     * yuv selects the alternate fragment shader; both variants share the vertex shader. Attribute
     * slots 0 (position) and 1 (texcoord) are bound before glLinkProgram because bindings take
     * effect only at link time.
     */
    TextureRenderer(boolean yuv) {
        this.flip = new int[] { 0, 0 };
        this.transformEnabled = 0;
        this.viewSize = new Point(0, 0);
        this.shaders = new int[] { 0, 0 };
        this.uniformLocations = new int[TextureRenderer.UNIFORM_NAMES.length];

        // Direct buffer in native byte order: 8 floats × 4 bytes = 32 bytes, rewound to position 0
        // so GL reads from the start.
        ByteBuffer buffer = ByteBuffer.allocateDirect(TextureRenderer.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder());
        this.texCoordBuffer = ((Buffer) buffer.asFloatBuffer().put(TextureRenderer.TEXTURE_COORDS)).position(0);

        this.program = GLES20.glCreateProgram();
        // 35633 is GL_VERTEX_SHADER and 35632 is GL_FRAGMENT_SHADER.
        this.shaders[0] = GLES20.glCreateShader(35633);
        this.shaders[1] = GLES20.glCreateShader(35632);

        GLES20.glShaderSource(this.shaders[0], TextureRenderer.vertexShaderSource);
        GLES20.glShaderSource(this.shaders[1], yuv ? TextureRenderer.surfaceFragmentShaderSource : TextureRenderer.fragmentShaderSource);
        GLES20.glCompileShader(this.shaders[0]);
        GLES20.glCompileShader(this.shaders[1]);
        GLES20.glAttachShader(this.program, this.shaders[0]);
        GLES20.glAttachShader(this.program, this.shaders[1]);
        GLES20.glBindAttribLocation(this.program, 0, "position");
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindAttribLocation(this.program, 1, "texcoord");
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glLinkProgram(this.program);

        for (int i = 0; i < TextureRenderer.UNIFORM_NAMES.length; ++i) {
            this.uniformLocations[i] = GLES20.glGetUniformLocation(this.program, TextureRenderer.UNIFORM_NAMES[i]);
        }
    }
    
	public void setFlip(boolean h, boolean v) {
		this.flip[0] = (h ? 1 : 0);
		this.flip[1] = (v ? 1 : 0);
	}
    
	public void setRotate(boolean r) {
		this.rotate = (r ? 1.0f : 0.0f);
	}
	
	public void setViewSize(int w, int h) {
		this.viewSize.set(w, h);
	}
    
	public void draw(int width, int height, int[] texture, int[] frame) {
		// When rotate is set, width and height swap before fitting; for example, a 1280×720 source
		// is fitted as 720×1280.
		int srcW = (this.rotate == 0.0f ? width : height);
		int srcH = (this.rotate == 0.0f ? height : width);
		PointF srcSize = new PointF(srcW, srcH);
		
		// Rebuilt on every call from the current viewSize, so a setViewSize call takes effect on
		// the next draw.
		Buffer vertexBuffer = VertexBuffers.createVertexBuffer(new PointF(this.viewSize), srcSize);
		GLES20.glUseProgram(this.program);
		GLES20.glVertexAttribPointer(0, 2, 5126, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glVertexAttribPointer(1, 2, 5126, false, 0, this.texCoordBuffer);
		GLES20.glEnableVertexAttribArray(1);
		// texture[0] holds a texture-unit enum; subtracting GL_TEXTURE0 (33984) gives the
		// sampler's unit index, so GL_TEXTURE1 becomes 1.
		GLES20.glUniform1i(this.uniformLocations[0], texture[0] - 33984);
		GLES20.glUniform1i(this.uniformLocations[1], this.flip[0]);
		GLES20.glUniform1i(this.uniformLocations[2], this.flip[1]);
		GLES20.glUniform1f(this.uniformLocations[3], this.rotate);
		GLES20.glUniform1i(this.uniformLocations[4], this.transformEnabled);
		// The matrix uniform is uploaded only when the flag is 1.
		if (transformEnabled == 1) {
			GLES20.glUniformMatrix4fv(this.uniformLocations[5], 1, false, this.transformMatrix, 0);
		}
		// 36160 is GL_FRAMEBUFFER; a frame[0] of 0 targets the window surface's default
		// framebuffer.
		GLES20.glBindFramebuffer(36160, frame[0]);
		GLES20.glViewport(0, 0, this.viewSize.x, this.viewSize.y);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear(16384);
		// 5 is GL_TRIANGLE_STRIP; it draws 4 vertices, matching the four coordinate pairs.
		GLES20.glDrawArrays(5, 0, 4);
		GLES20.glDisableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(1);
	}

    static {
        vertexShaderSource = ShaderDecoder.decodeShader(LookupTables.thirdTable);
        fragmentShaderSource = ShaderDecoder.decodeShader(LookupTables.secondTable);
        surfaceFragmentShaderSource = ShaderDecoder.decodeShader(LookupTables.firstTable);
        // Four (u,v) pairs in strip order; which corner each pair lands on depends on the vertex
        // order that VertexBuffers produces.
        TEXTURE_COORDS = new float[] { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
    }
}
