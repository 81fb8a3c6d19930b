/*
 * Draws the camera image behind the capture: ARCore writes each frame into an external (OES)
 * texture, which a full-screen quad shows through the shaders in assets/shaders.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class BackgroundRenderer {
    var textureId = -1
        private set
    private var program = 0
    private var positionAttrib = 0
    private var texCoordAttrib = 0
    // The quad's corners and their texture coordinates: the landscape camera image fills the screen.
    private val quadCoords = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords = floatBuffer(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

    fun createOnGlThread(context: Context) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // An external texture filters linearly and clamps to its edges by default.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, loadShader(context, GLES20.GL_VERTEX_SHADER, "shaders/screenquad.vert"))
        GLES20.glAttachShader(program, loadShader(context, GLES20.GL_FRAGMENT_SHADER, "shaders/screenquad.frag"))
        GLES20.glLinkProgram(program)
        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
        texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
    }

    fun draw(frame: Frame) {
        if (frame.timestamp == 0L) return // no camera image yet
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUseProgram(program)
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quadCoords)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun loadShader(context: Context, type: Int, asset: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, context.assets.open(asset).bufferedReader().use { it.readText() })
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
