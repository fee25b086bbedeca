/*
 * Renders an interactive blob with an AGSL runtime shader and turns touches into gesture
 * callbacks. Touches go into the TouchSlots object and are reported through onGesture. Each frame,
 * onDraw eases them into tip positions and arm strengths that become shader uniforms, along with a
 * damped bounce spring, the pulse and a replayed ghost point. Drawing loops only while
 * resumeRendering has set running and the view is shown; pauseRendering stops the loop and drops
 * all input. A ghost is held only while no finger is down, and a finger going down clears it.
 */
package de.galverio.klangknete

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RuntimeShader
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.exp

class BlobView @JvmOverloads constructor(
    context: Context,
    instrument: Instrument? = null
) : View(context) {
    /**
     * Pointer slots keyed by MotionEvent pointer id; slots 0 and 1 drive the two shader arms.
     */
    private val fingers = TouchSlots()
    /**
     * Eased tip positions in normalized view units, which the shader draws; each starts at the
     * rest point 0.5, 0.52 that follow falls back to when there is no target.
     */
    private val tipA = PointF(0.5f, 0.52f)
    private val tipB = PointF(0.5f, 0.52f)
    private val ghostTarget = PointF(0.5f, 0.52f)
    private val tipGhost = PointF(0.5f, 0.52f)
    /**
     * Latest raw targets copied from the slots each frame; they are reused objects, so onDraw
     * allocates no points for them.
     */
    private val targetA = PointF(0.5f, 0.52f)
    private val targetB = PointF(0.5f, 0.52f)
    /**
     * Arm strengths easing between 0 and 1 (0.85 for the ghost); the shader skips an arm whose
     * strength is below 0.001.
     */
    private var amountA = 0f
    private var amountB = 0f
    private var amountGhost = 0f
    /**
     * Vertical offset and velocity of a damped spring, kicked by excite and stepped in onDraw.
     */
    private var bounce = 0f
    private var bounceVelocity = 0f
    private val born = SystemClock.uptimeMillis()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val shader = RuntimeShader(SHADER)
    /**
     * Zero means no frame has been timed yet, so the next frame step is a fixed 0.016 s.
     */
    private var previousFrame = 0L
    private var running = false
    /**
     * True when the system animator duration scale is 0; it freezes the bounce, the pulse and the
     * shader clock.
     */
    private var reducedMotion = false
    /**
     * Changing the instrument re-derives the tone and redraws.
     */
    var instrument: Instrument? = instrument
        set(value) {
            field = value
            applyInstrument()
            invalidate()
        }
    /**
     * Picks the colour pair in onDraw; setting an instrument overwrites it, while a null
     * instrument keeps whatever was set.
     */
    var tone = Tone.SCHIMMER
    /**
     * Read each frame and clamped to 0..1 before it reaches the shader.
     */
    var pulse = 0f
    var ghost: GesturePoint? = null
        set(value) {
            // Only a point with energy and finite coordinates counts as a ghost.
            val next = value?.takeIf {
                it.energy > 0f && it.x.isFinite() && it.y.isFinite()
            }
            // Excites only on the change from no ghost to a ghost while no finger is down, so
            // replacing one ghost with another does not kick the bounce again.
            if (field == null && next != null && fingers.isEmpty) excite()
            // While any finger is down the ghost is dropped, so live touch always wins over
            // replay.
            field = if (fingers.isEmpty) next else null
        }
    /**
     * Receives the current voice points after every touch event; the flag is true only for
     * ACTION_CANCEL.
     */
    var onGesture: ((List<GesturePoint>, Boolean) -> Unit)? = null
    /**
     * Called with the frame time at the start of each frame while running, before any state is
     * read, so changes it makes to pulse or ghost appear in that same frame.
     */
    var onFrame: ((Long) -> Unit)? = null
    /**
     * Called when the view is clicked by anything other than a touch release, such as an
     * accessibility action.
     */
    var onAccessiblePlay: (() -> Unit)? = null
    /**
     * True whenever the touch slots are not empty.
     */
    val hasLiveInput: Boolean
        get() = !fingers.isEmpty

    init {
        id = View.generateViewId()
        // Clickable and focusable so accessibility services can reach the view and send the click
        // that plays the sample.
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription =
            "Klangfläche. Ziehe nach oben für höhere Töne, seitlich für andere Klangfarben. Zwei Finger spielen zusammen. Doppeltippen spielt eine Klangprobe."
        // The paint carries the runtime shader, so the full-view rectangle in onDraw is coloured
        // entirely by it.
        paint.shader = shader
        // A property initializer writes the backing field without running the setter, so the
        // constructor's instrument is applied here.
        applyInstrument()
    }

    private fun applyInstrument() {
        tone = when (instrument) {
            Instrument.BASS -> Tone.SAMT
            Instrument.MELODY -> Tone.SCHIMMER
            Instrument.RHYTHM -> Tone.FUNKEN
            null -> tone
        }
    }

    private fun excite() {
        // Only the RHYTHM instrument bounces, and never with reduced motion; setting the velocity
        // rather than the offset lets the spring in onDraw carry the motion.
        if (instrument == Instrument.RHYTHM && !reducedMotion) {
            bounceVelocity = 1.8f
        }
    }

    /**
     * Lets outside code trigger the bounce without a touch, then schedules a frame.
     */
    fun strike() {
        excite()
        invalidate()
    }

    fun resumeRendering() {
        // The scale is read again on every resume, so a changed system setting takes effect on the
        // next resume; a missing setting counts as 1.
        reducedMotion = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f
        running = true
        // Forgets the timestamp from before the pause, so the first frame uses the fixed step
        // rather than the gap.
        previousFrame = 0L
        // Starts the loop; onDraw keeps reposting while running is set.
        postInvalidateOnAnimation()
    }

    fun pauseRendering() {
        // Clearing running ends the repost in onDraw and stops onFrame calls; fingers and the
        // spring are reset so a later resume starts from rest.
        running = false
        fingers.clear()
        ghost = null
        bounce = 0f
        bounceVelocity = 0f
    }

    /**
     * Unlike pauseRendering, this snaps the tips and arm strengths back to rest at once instead of
     * easing them, and it leaves running unchanged.
     */
    fun resetShape() {
        fingers.clear()
        ghost = null
        tipA.set(0.5f, 0.52f)
        tipB.set(0.5f, 0.52f)
        tipGhost.set(0.5f, 0.52f)
        amountA = 0f
        amountB = 0f
        amountGhost = 0f
        bounce = 0f
        bounceVelocity = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        if (running) onFrame?.invoke(now)
        // Frame step in seconds, clamped so a stall cannot overshoot the easing or the spring: a
        // 200 ms gap counts as 0.05 s and a 0.4 ms gap as 0.001 s.
        val dt = if (previousFrame == 0L) 0.016f else {
            ((now - previousFrame) / 1000f).coerceIn(0.001f, 0.05f)
        }
        previousFrame = now

        val pointA = fingers.pointAt(0)
        val pointB = fingers.pointAt(1)
        // A target keeps its last value when its slot empties, but follow then ignores it.
        pointA?.let { targetA.set(it.x, it.y) }
        pointB?.let { targetB.set(it.x, it.y) }
        val attack = when (instrument) {
            Instrument.BASS -> 10f
            Instrument.RHYTHM -> 36f
            else -> 24f
        }
        // Frame-rate independent exponential easing: at dt 0.016 with attack 24, blend is 1 -
        // e^-0.384 ≈ 0.32, so a tip covers about a third of its gap per frame; BASS at 10 gives
        // about 0.15.
        val blend = 1f - exp(-dt * attack)
        // Used when no finger holds an arm, and slower than the attack for every instrument: a
        // rate of 8 gives about 0.12 at 0.016 s.
        val returnBlend = 1f - exp(-dt * when (instrument) {
            Instrument.BASS -> 4.5f
            Instrument.RHYTHM -> 14f
            else -> 8f
        })
        // An arm gets a target only while its slot has a point; otherwise follow eases the tip
        // back to 0.5, 0.52.
        follow(returnBlend, blend, tipA, pointA?.let { targetA })
        follow(returnBlend, blend, tipB, pointB?.let { targetB })
        ghost?.let { ghostTarget.set(it.x, it.y) }
        follow(returnBlend, blend, tipGhost, ghost?.let { ghostTarget })
        // Strengths ease with the attack blend in both directions, so an arm grows and fades at
        // the same rate.
        amountA += ((if (pointA == null) 0f else 1f) - amountA) * blend
        amountB += ((if (pointB == null) 0f else 1f) - amountB) * blend
        amountGhost += ((if (ghost == null) 0f else 0.85f) - amountGhost) * blend

        if (reducedMotion) {
            // Reduced motion holds the spring at rest.
            bounce = 0f
            bounceVelocity = 0f
        } else {
            // Semi-implicit Euler step of a damped spring: after excite sets the velocity to 1.8,
            // the first 0.016 s step gives acceleration -25.2, velocity about 1.40 and bounce
            // about 0.022.
            val acceleration = -160f * bounce - 14f * bounceVelocity
            bounceVelocity += acceleration * dt
            // The clamp limits the offset to -0.08..0.16 but leaves the velocity untouched.
            bounce = (bounce + bounceVelocity * dt).coerceIn(-0.08f, 0.16f)
        }

        // resolution and sceneScale map pixels to scene units; a 1080 by 600 view with an
        // instrument gets min(1080, 888) = 888, and with no instrument gets 1080. Sizes below 1
        // become 1, so the shader never divides by zero.
        shader.setFloatUniform("resolution", width.toFloat(), height.toFloat())
        shader.setFloatUniform(
            "sceneScale",
            if (instrument == null) width.toFloat().coerceAtLeast(1f)
            else minOf(width.toFloat(), height * 1.48f).coerceAtLeast(1f)
        )
        // The ordinal, or -1 when there is no instrument, selects one of four bodies in the shader
        // by the ranges below -0.5, -0.5..0.5, 0.5..1.5 and above 1.5.
        shader.setFloatUniform("part", instrument?.ordinal?.toFloat() ?: -1f)
        shader.setFloatUniform("bounce", bounce)
        // Reduced motion zeroes the pulse and freezes the shader clock, which stops the breathing
        // and the shimmer.
        shader.setFloatUniform("pulse", if (reducedMotion) 0f else pulse.coerceIn(0f, 1f))
        shader.setFloatUniform("time", if (reducedMotion) 0f else (now - born) / 1000f)
        // Each finger uniform packs x, y and arm strength into one float3.
        shader.setFloatUniform("fingerA", tipA.x, tipA.y, amountA)
        shader.setFloatUniform("fingerB", tipB.x, tipB.y, amountB)
        shader.setFloatUniform("loopFinger", tipGhost.x, tipGhost.y, amountGhost)
        // The tone selects the body and core colour pair; the when covers every Tone.
        when (tone) {
            Tone.SCHIMMER -> {
                shader.setFloatUniform("bodyColor", 0.12f, 0.69f, 0.64f)
                shader.setFloatUniform("coreColor", 0.81f, 0.98f, 0.65f)
            }

            Tone.SAMT -> {
                shader.setFloatUniform("bodyColor", 0.51f, 0.30f, 0.76f)
                shader.setFloatUniform("coreColor", 0.98f, 0.70f, 0.85f)
            }

            Tone.FUNKEN -> {
                shader.setFloatUniform("bodyColor", 0.97f, 0.34f, 0.15f)
                shader.setFloatUniform("coreColor", 1f, 0.88f, 0.46f)
            }
        }
        // One rectangle covers the whole view, and the shader computes every pixel, the background
        // included.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        // The stroke width is converted from dp on each frame, so density changes are picked up.
        line.strokeWidth = dp(1.2f)
        // Rings mark the raw finger positions rather than the eased tips, so they stay under the
        // finger while the arm catches up.
        for (point in fingers.activePoints()) {
            line.color = Color.argb(220, 240, 255, 247)
            canvas.drawCircle(point.x * width, point.y * height, dp(17f), line)
            line.color = Color.argb(60, 240, 255, 247)
            canvas.drawCircle(point.x * width, point.y * height, dp(23f), line)
        }

        // The ghost is drawn as a dashed ring of eight 22 degree arcs, one every 45 degrees.
        ghost?.let {
            line.color = Color.argb(180, 206, 244, 215)
            val px = it.x * width
            val py = it.y * height
            val radius = dp(15f)
            for (step in 0 until 8) {
                canvas.drawArc(
                    px - radius, py - radius, px + radius, py + radius,
                    step * 45f, 22f, false, line
                )
            }
        }
        // The loop reposts only while running and shown, so a hidden view stops animating until
        // the next invalidate or resumeRendering.
        if (running && isShown) postInvalidateOnAnimation()
    }

    // Eases a tip towards its target, or back to the rest position when there is none.
    private fun follow(release: Float, attack: Float, tip: PointF, target: PointF?) {
        val targetX = target?.x ?: 0.5f
        val targetY = target?.y ?: 0.52f
        val blend = if (target == null) release else attack
        // Each axis moves the given fraction of its remaining gap; a blend of 1 would snap and a
        // blend of 0 would hold.
        tip.x += (targetX - tip.x) * blend
        tip.y += (targetY - tip.y) * blend
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view returns false, so the event is not consumed.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Stops a scrolling parent from taking over the drag; this is released again on up
                // or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                val point = normalized(event, event.actionIndex)
                // Only the pointer that went down is added, found through actionIndex.
                fingers.down(event.getPointerId(event.actionIndex), point.x, point.y)
                // A new finger ends ghost replay, and while fingers are down the setter refuses
                // any new ghost.
                ghost = null
                excite()
            }

            MotionEvent.ACTION_MOVE -> {
                // A move event carries every pointer, so all slots are updated.
                for (index in 0 until event.pointerCount) {
                    val point = normalized(event, index)
                    fingers.move(event.getPointerId(index), point.x, point.y)
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                fingers.up(event.getPointerId(event.actionIndex))
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Up and cancel end every pointer at once.
                fingers.clear()
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only a real release clicks; touchClick marks the click as coming from touch, so
                // performClick does not play the accessible sample.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    touchClick = true
                    performClick()
                    touchClick = false
                }
            }
        }
        // Runs for every event, including action types not handled above, and passes true only for
        // cancel.
        onGesture?.invoke(fingers.voicePoints(), event.actionMasked == MotionEvent.ACTION_CANCEL)
        invalidate()
        return true
    }

    /**
     * Converts to view coordinates clamped to 0.06..0.94: x 540 on a width of 1080 gives 0.5, and
     * x 10 gives 0.06. A width or height of 0 is treated as 1.
     */
    private fun normalized(event: MotionEvent, index: Int): PointF = PointF(
        (event.getX(index) / width.coerceAtLeast(1)).coerceIn(0.06f, 0.94f),
        (event.getY(index) / height.coerceAtLeast(1)).coerceIn(0.06f, 0.94f)
    )

    /**
     * Set only around the performClick call in ACTION_UP.
     */
    private var touchClick = false

    override fun performClick(): Boolean {
        // super still runs the click listener and sends the accessibility click event.
        super.performClick()
        if (!touchClick) onAccessiblePlay?.invoke()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a button so accessibility services present it as an activatable control,
        // with a spoken label for the click action.
        info.className = "android.widget.Button"
        info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_CLICK,
                "Klangprobe spielen"
            )
        )
    }

    /**
     * Converts dp to pixels with the display density.
     */
    private fun dp(value: Float): Float = resources.displayMetrics.density * value

    companion object {
        /**
         * A signed distance field: scaled spheres form the body, joined by smoothMin to up to
         * three two-segment capsule arms, each reaching from a fixed base toward its finger
         * converted to scene units. main returns the background wherever the distance exceeds
         * 0.012. Otherwise it bisects eight times along z between 0 and 0.55 to find the surface
         * height, takes a central-difference gradient as the normal and lights the result. Edges
         * blend into the background over about 1.4 pixels on either side.
         */
        private const val SHADER = """
            uniform float2 resolution;
            uniform float sceneScale;
            uniform float part;
            uniform float bounce;
            uniform float pulse;
            uniform float time;
            uniform float3 fingerA;
            uniform float3 fingerB;
            uniform float3 loopFinger;
            uniform float3 bodyColor;
            uniform float3 coreColor;

            float smoothMin(float a, float b, float k) {
                float h = max(k-abs(a-b), 0.0)/k;
                return min(a,b)-h*h*k*0.25;
            }
            float capsule(float3 p, float3 a, float3 b, float ra, float rb) {
                float3 ba=b-a;
                float h=length(ba);
                if(h<abs(ra-rb)+0.0001) {
                    return ra>=rb ? length(p-a)-ra : length(p-b)-rb;
                }
                // A tangent cone capped by spheres has continuous normals.
                // Interpolating radii along a clamped cylinder does not.
                float3 pa=p-a;
                float axial=dot(pa,ba)/h;
                float radial=length(pa-ba*(axial/h));
                float slope=(ra-rb)/h;
                float tangent=sqrt(max(1.0-slope*slope,0.0));
                float projection=-slope*radial+tangent*axial;
                if(projection<0.0) return length(float2(radial,axial))-ra;
                if(projection>tangent*h) return length(float2(radial,axial-h))-rb;
                return tangent*radial+slope*axial-ra;
            }
            float arm(float3 p, float3 f, float wobble) {
                if (f.z<0.001) return 1.0;
                float3 target=float3((f.xy-0.5)*resolution/sceneScale,0.0);
                float3 base=float3(0.0,0.04,0.0);
                target=mix(base,target,f.z);
                float3 delta=target-base;
                float3 bend=float3(-delta.y,delta.x,0.0)*0.13*sin(wobble);
                float3 middle=mix(base,target,0.57)+bend;
                float r=mix(0.12,0.072,clamp(length(delta),0.0,1.0));
                float a=capsule(p,base,middle,0.19,mix(0.10,r,0.5));
                float b=capsule(p,middle,target,mix(0.10,r,0.5),r);
                return smoothMin(a,b,0.09);
            }
            float shape(float3 p) {
                float breath=sin(time*1.15)*0.006;
                if(part>1.5) {
                    float squash=clamp(bounce*1.8,-.18,.20);
                    float3 q=p+float3(0,bounce,0);
                    q*=float3(1.0+squash,1.0-squash,1.0);
                    float d=length(q-float3(0,.035,0))-(.245+breath*.35);
                    d=smoothMin(d,arm(p,fingerA,time*.8),.10);
                    d=smoothMin(d,arm(p,fingerB,time*.8+1.5),.10);
                    return smoothMin(d,arm(p,loopFinger,time*.8+3.0),.09);
                }
                if(part>-.5 && part<.5) {
                    float d=length((p-float3(-.015,.075,0))*float3(.83,1.16,1.0))-(.25+breath*.35);
                    d=smoothMin(d,length(p-float3(-.14,.065,0))-.175,.13);
                    d=smoothMin(d,length(p-float3(.15,.085,0))-.17,.12);
                    d=smoothMin(d,arm(p,fingerA,time*.3),.15);
                    d=smoothMin(d,arm(p,fingerB,time*.3+1.5),.14);
                    return smoothMin(d,arm(p,loopFinger,time*.3+3.0),.12);
                }
                if(part>.5) {
                    float d=length((p-float3(-.015,.025,0))*float3(.92,1.19,1.0))-(.235+breath);
                    d=smoothMin(d,length(p-float3(-.15,-.005+sin(time*.7)*.009,0))-.16,.13);
                    d=smoothMin(d,length(p-float3(.145,.045+cos(time*.9)*.008,0))-.175,.12);
                    d=smoothMin(d,arm(p,fingerA,time*.55),.13);
                    d=smoothMin(d,arm(p,fingerB,time*.55+1.5),.12);
                    return smoothMin(d,arm(p,loopFinger,time*.55+3.0),.10);
                }
                float d=length((p-float3(-0.018,0.068,0.0))*float3(1.0,0.91,1.0))-(0.239+breath);
                float d2=length(p-float3(-0.08+sin(time*.7)*.009,-0.09,0.0))-0.145;
                float d3=length(p-float3(0.105,0.12+cos(time*.9)*.008,0.0))-0.155;
                d=smoothMin(d,d2,.13);
                d=smoothMin(d,d3,.12);
                d=smoothMin(d,arm(p,fingerA,time*.55),.13);
                d=smoothMin(d,arm(p,fingerB,time*.55+1.5),.12);
                d=smoothMin(d,arm(p,loopFinger,time*.55+3.0),.10);
                return d;
            }
            half4 main(float2 fragCoord) {
                float2 p=(fragCoord-resolution*.5)/sceneScale;
                float d=shape(float3(p,0.0));
                float3 bg=float3(0.0314,0.0824,0.0941);
                float ground=exp(-length((p-float2(0,.39))*float2(2.0,9.0))*7.0);
                bg*=1.0-ground*.3;
                float outer=exp(-max(d,0.0)*45.0)*.035;
                bg+=bodyColor*outer;
                if (d>0.012) return half4(bg,1.0);
                float lo=0.0;
                float hi=.55;
                float dlo=min(d,0.0);
                float dhi=shape(float3(p,hi));
                for (int i=0;i<8;i++) {
                    float mid=(lo+hi)*.5;
                    float dm=shape(float3(p,mid));
                    if(dm<0.0) {lo=mid;dlo=dm;} else {hi=mid;dhi=dm;}
                }
                float z=mix(lo,hi,clamp(-dlo/max(dhi-dlo,.00001),0.0,1.0));
                float3 surface=float3(p,z);
                float eps=.001;
                float3 grad=float3(
                    shape(surface+float3(eps,0,0))-shape(surface-float3(eps,0,0)),
                    shape(surface+float3(0,eps,0))-shape(surface-float3(0,eps,0)),
                    shape(surface+float3(0,0,eps))-shape(surface-float3(0,0,eps))
                );
                float3 normal=normalize(grad+float3(0,0,.000001));
                float depth=clamp(z/.27,0.0,1.0);
                float3 light=normalize(float3(-.55,-.75,1.2));
                float diffuse=max(dot(normal,light),0.0);
                float facing=clamp(normal.z,0.0,1.0);
                float rim=pow(1.0-facing,2.3);
                float core=exp(-length((p-float2(.045,.13))*float2(2.6,2.5))*3.1);
                float shimmer=.025*sin(p.y*24.0+p.x*14.0+time*.65)*sin(p.x*15.0-p.y*8.0);
                float3 color=mix(bodyColor,coreColor,clamp(core*.9+depth*.16+shimmer,0.0,1.0));
                color*=.38+.60*diffuse+.27*depth;
                color+=coreColor*core*(.25+pulse*.045);
                float3 halfLight=normalize(light+float3(0,0,1));
                float spec=pow(max(dot(normal,halfLight),0.0),58.0)*.8;
                float broad=pow(max(dot(normal,normalize(float3(-.5,-.6,1.2))),0.0),10.0)*.20;
                color+=float3(.85,1.0,.97)*(spec+broad);
                color+=mix(bodyColor,float3(.8,1.0,.94),.65)*rim*(.32+.25*diffuse);
                float edge=exp(-abs(d)*220.0);
                color+=float3(.68,.94,.87)*edge*.4;
                float alpha=1.0-smoothstep(-1.4/sceneScale,1.4/sceneScale,d);
                return half4(mix(bg,color,alpha),1.0);
            }
        """
    }
}
