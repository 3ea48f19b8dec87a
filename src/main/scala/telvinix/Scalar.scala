/*
 * Holds a float value tagged with an integer id, with whitespace-separated text parsing and
 * arithmetic that tracks whether ids agree. Combining two Scalars keeps the id only when both ids
 * are equal and otherwise gives -1, while combining with a plain Float keeps this id. The
 * conditional variants apply the operation only when the flag is true. An implicit conversion lets
 * a Flink DataSet of Scalars be used as a ScalarDataSet.
 */
package telvinix

import org.apache.flink.api.scala.DataSet

object Scalar {
  def parseFromString(s: String): Scalar = {
    // Splitting on single whitespace characters leaves empty tokens where spaces repeat, and the
    // filter drops them, so "3   0.5" yields the tokens "3" and "0.5".
    val tokens = s.split("\\s").filter(x => x.trim.size>0)
    // Parsed through Double so ids written as "3.0" are accepted. Empty input fails at tokens(0).
    val id = tokens(0).toDouble.toInt
    val values = tokens.drop(1).map(_.toFloat)
    // The line must hold exactly one value after the id, so "3 0.5 1.2" fails here.
    assert(values.size==1)
    return Scalar(id, values(0))
  }

  /**
   * The id -1 is the same marker that mixed-id operations produce.
   */
  def one():Scalar = return Scalar(-1, 1f)
  def zero():Scalar = return Scalar(-1, 0f)
  def minValue():Scalar = return Scalar(-1, Float.MinValue)
  def maxValue():Scalar = return Scalar(-1, Float.MaxValue)

  implicit def scalarWrapper(ds: DataSet[Scalar]):ScalarDataSet = new ScalarDataSet(ds)
}

case class Scalar(val id: Int, val value: Float) extends Serializable {
  private def scalarClassOp(y: Scalar, op: (Float, Float) => Float):Scalar =
    // Scalar(2, 3f) + Scalar(5, 1f) gives Scalar(-1, 4f), and Scalar(2, 3f) + Scalar(2, 1f) gives
    // Scalar(2, 4f).
    return Scalar(if (this.id == y.id) this.id else -1, op(this.value, y.value))

  private def scalarOp(y: Float, op: (Float, Float) => Float):Scalar =
    return Scalar(this.id, op(this.value, y))

  def + (y: Scalar):Scalar = return scalarClassOp(y, (a, b) => a + b)
  def + (y: Float):Scalar = return scalarOp(y, (a, b) => a + b)
  def - (y: Scalar):Scalar = return scalarClassOp(y, (a, b) => a - b)
  def - (y: Float):Scalar = return scalarOp(y, (a, b) => a - b)
  def * (y: Scalar):Scalar = return scalarClassOp(y, (a, b) => a * b)
  def * (y: Float):Scalar = return scalarOp(y, (a, b) => a * b)
  def / (y: Scalar):Scalar = return scalarClassOp(y, (a, b) => a / b)
  def / (y: Float):Scalar = return scalarOp(y, (a, b) => a / b)

  /**
   * Squaring combines this with itself, so the ids always match and the id is kept.
   */
  def square():Scalar = return scalarClassOp(this, (a, b) => a * b)
  def pow(y: Float):Scalar = return scalarOp(y, (a, b) => math.pow(a, b).toFloat)
  /**
   * The arguments are swapped, so this computes y to the power of value: Scalar(1, 2f).invPow(10f)
   * gives 100.
   */
  def invPow(y: Float):Scalar = return scalarOp(y, (a, b) => math.pow(b, a).toFloat)

  private def condScalarClassOp(cond: Boolean, y: Scalar, op: (Float, Float) => Float):Scalar =
    if (cond)
      return Scalar(if (this.id == y.id) this.id else -1, op(this.value, y.value))
    else
      // When cond is false, the id is still merged as in the true branch, whereas condScalarOp
      // keeps this id.
      return Scalar(if (this.id == y.id) this.id else -1, this.value)

  private def condScalarOp(cond: Boolean, y: Float, op: (Float, Float) => Float):Scalar =
    if (cond)
      return Scalar(this.id, op(this.value, y))
    else
      return Scalar(this.id, this.value)

  // conditional arithmetic operations: if (cond) this.value + y.value else this.value
  def condAdd(cond: Boolean, y: Scalar):Scalar = return condScalarClassOp(cond, y, (a, b) => a + b)
  def condAdd(cond: Boolean, y: Float):Scalar = return condScalarOp(cond, y, (a, b) => a + b)
  def condSub(cond: Boolean, y: Scalar):Scalar = return condScalarClassOp(cond, y, (a, b) => a - b)
  def condSub(cond: Boolean, y: Float):Scalar = return condScalarOp(cond, y, (a, b) => a - b)
  def condMul(cond: Boolean, y: Scalar):Scalar = return condScalarClassOp(cond, y, (a, b) => a * b)
  def condMul(cond: Boolean, y: Float):Scalar = return condScalarOp(cond, y, (a, b) => a * b)
  def condDiv(cond: Boolean, y: Scalar):Scalar = return condScalarClassOp(cond, y, (a, b) => a / b)
  def condDiv(cond: Boolean, y: Float):Scalar = return condScalarOp(cond, y, (a, b) => a / b)

  def neg():Scalar = return Scalar(this.id, -this.value)

  /**
   * On a tie, this is returned, and the same holds in max.
   */
  def min(y: Scalar):Scalar = if (this.value > y.value) return y else return this
  def max(y: Scalar):Scalar = if (this.value < y.value) return y else return this
  def abs():Scalar = return Scalar(this.id, math.abs(this.value))
  def repeat(size: Int):Vector = return Vector(this.id, Array.fill(size)(this.value))
  /**
   * For example, clip(0f, 1f) turns 1.5 into 1 and -2 into 0.
   */
  def clip(min: Float, max: Float):Scalar = return Scalar(this.id, if (this.value < min) min else if (this.value > max) max else this.value)
  /**
   * NaN fails both comparisons and maps to 0f.
   */
  def sign():Scalar = return Scalar(this.id, if (this.value < 0f) -1f else if (this.value > 0f) 1f else 0f)
  def isLess(a: Float):Boolean = return this.value < a
  def isGreater(a: Float):Boolean = return this.value > a

  /**
   * Writes "id value", the form parseFromString reads back.
   */
  override def toString(): String = return this.id + " " + this.value
}
