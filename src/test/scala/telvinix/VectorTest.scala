/*
 * Checks parsing of plain text and SVMLight lines into Vector and Scalar, and the element-wise
 * rules of their arithmetic. Rejected input is detected through AssertionError.
 */
package telvinix

import org.junit.Assert._
import org.junit.Test

class VectorTest {
  def fails(body: => Any) = try { body; false } catch { case _: AssertionError => true }

  @Test def parsing(): Unit = {
    // The label 3.7 becomes id 3, and spaces and tabs both separate fields.
    assertEquals("3 0.5 2.0", Vector.parseFromString(2, "3.7  0.5\t2").toString)
    assertTrue(fails(Vector.parseFromString("3 0.5 2")))
    // The missing index 1 is filled with 0, and #7 gives both the point and its label their id.
    val (x, label) = Vector.parseFromSVMLightString(3, "1 0:0.5 2:1.5 #7")
    assertEquals(("7 0.5 0.0 1.5", "7 1.0"), (x.toString, label.toString))
    assertTrue(fails(Vector.parseFromSVMLightString(3, "1 0:0.5 7")))
    assertEquals(Scalar(3, 0.5f), Scalar.parseFromString("3.0 0.5"))
    assertTrue(fails(Scalar.parseFromString("3 0.5 1")))
    assertEquals(Seq(16777217, 16777217, 16777217), Seq(Vector.parseFromString("16777217 0.5").id,
      Vector.parseFromSVMLightString("1 0:0.5 #16777217")._1.id, Scalar.parseFromString("16777217 0.5").id))
  }

  @Test def vectorRules(): Unit = {
    val x = Vector(1, Array(1f, 2f))
    assertEquals("1 4.0 6.0", (x + Vector(1, Array(3f, 4f))).toString)
    // Different ids give id -1. A one-element right operand scales every component and keeps the
    // left id, but a longer one fails.
    assertEquals("-1 3.0 8.0", (x * Vector(2, Array(3f, 4f))).toString)
    assertEquals("1 3.0 6.0", (x * Vector(2, Array(3f))).toString)
    assertTrue(fails(Vector(2, Array(3f)) * x))
    assertEquals("1 0.0 1.0", (x - Scalar(5, 1f)).toString)
    assertEquals("1 10.0 2.0", x.condMul(Seq(true, false), 10f).toString)
    assertEquals("-1 1.0 5.0", x.condAdd(Seq(false, true), Vector(2, Array(3f, 3f))).toString)
    // Sign maps NaN to 0, while clip leaves NaN in place.
    assertEquals("1 -1.0 0.0 1.0", Vector(1, Array(-2f, Float.NaN, 7f)).sign.toString)
    assertEquals("1 0.0 NaN 5.0", Vector(1, Array(-2f, Float.NaN, 7f)).clip(0f, 5f).toString)
  }

  @Test def scalarRules(): Unit = {
    val a = Scalar(1, 2f)
    assertEquals(Scalar(1, 5f), a + Scalar(1, 3f))
    assertEquals(Scalar(-1, 6f), a * Scalar(2, 3f))
    // InvPow raises the argument to the value, so 2^3 = 8.
    assertEquals(Scalar(1, 8f), Scalar(1, 3f).invPow(2f))
    assertEquals(Scalar(-1, 2f), a.condAdd(false, Scalar(2, 3f)))
    assertEquals(Scalar(1, 12f), a.condMul(true, 6f))
    assertEquals(Scalar(1, 2f), a.condMul(false, 6f))
  }
}
