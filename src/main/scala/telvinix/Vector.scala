/*
 * Holds a float array tagged with an integer id and provides element-wise arithmetic, masked
 * arithmetic, comparisons, and parsing from plain or SVMLight text. Binary operators go through
 * vectorOp or scalarOp, or their masked forms condVectorOp and condScalarOp, and each builds a new
 * array for the result. A result keeps the id when both operands share it and gets -1 otherwise.
 * Companion factories also use id -1. The companion implicitly wraps a Flink DataSet of Vector in
 * VectorDataSet.
 */
package telvinix

import scala.reflect._

case class Vector(val id: Int, values: Array[Float]) extends Serializable {
	def size = values.size

	/**
	 * Element 0 is read when the object is built, so an empty values array throws at construction.
	 */
	val value = values(0)

	def this(arg_id: Int, arg_value: Float) {
		this(arg_id, Array(arg_value))
	}

	/**
	 * A size mismatch that is not the one-element case fails the assert, including when this has
	 * one element and y has more. For example, [1,2,3] + [10] gives [11,12,13].
	 */
	private def vectorOp(y: Vector, op: (Float, Float) => Float) = {
		// a one-element operand is applied to every element like a scalar
		if (this.size > 1 && y.size == 1) {
			this.scalarOp(y.values(0), op)
		} else {
			assert(this.size == y.size)
			val newValues = new Array[Float](this.size)
			var i = 0
			while(i < this.size) {
				newValues(i) = op(this.values(i), y.values(i))
				i += 1
			}
			new Vector(if (this.id == y.id) this.id else -1, newValues)
		}
	}

	private def scalarOp(y: Float, op: (Float, Float) => Float) = {
		val newValues = new Array[Float](this.size)
		var i = 0
		while(i < this.size) {
			newValues(i) = op(this.values(i), y)
			i += 1
		}
		new Vector(this.id, newValues)
	}

	def +(y: Vector) = vectorOp(y, (_ + _))
	def +(y: Scalar) = scalarOp(y.value, (_ + _))
	def +(y: Float) = scalarOp(y, (_ + _))

	def -(y: Vector) = vectorOp(y, (_ - _))
	def -(y: Scalar) = scalarOp(y.value, (_ - _))
	def -(y: Float) = scalarOp(y, (_ - _))

	def *(y: Vector) = vectorOp(y, (_ * _))
	def *(y: Scalar) = scalarOp(y.value, (_ * _))
	def *(y: Float) = scalarOp(y, (_ * _))

	def /(y: Vector) = vectorOp(y, (_ / _))
	def /(y: Scalar) = scalarOp(y.value, (_ / _))
	def /(y: Float) = scalarOp(y, (_ / _))

	/**
	 * Both operands are this, so the id is always kept.
	 */
	def square() = vectorOp(this, (_ * _))

	/**
	 * Each element x becomes x raised to the power y.
	 */
	def pow(y: Float) = scalarOp(y, scala.math.pow(_,_).asInstanceOf[Float])
	// raises y to the power of each element
	def invPow(y: Float) = scalarOp(y, (x, y) => scala.math.pow(y, x).asInstanceOf[Float])

	/**
	 * Masked positions copy this unchanged and there is no broadcasting. With cond [true,false],
	 * add of [1,2] and [10,20] gives [11,2].
	 */
	private def condVectorOp(cond: Seq[Boolean], y: Vector, op: (Float, Float) => Float) = {
		assert(this.size == y.size)
		assert(this.size == cond.length)
		val newValues = new Array[Float](this.size)
		var i = 0
		while(i < this.size) {
			if (cond(i)) {
				newValues(i) = op(this.values(i), y.values(i))
			} else {
				newValues(i) = this.values(i)
			}
			i += 1
		}
		new Vector(if (this.id == y.id) this.id else -1, newValues)
	}

	private def condScalarOp(cond: Seq[Boolean], y: Float, op: (Float, Float) => Float) = {
		assert(this.size == cond.length)
		val newValues = new Array[Float](this.size)
		var i = 0
		while(i < this.size) {
			if(cond(i)) {
				newValues(i) = op(this.values(i), y)
			} else {
				newValues(i) = this.values(i)
			}
			i += 1
		}
		new Vector(this.id, newValues)
	}

	def condAdd(cond: Seq[Boolean], y: Vector) = condVectorOp(cond, y, (_ + _))
	def condAdd(cond: Seq[Boolean], y: Scalar) = condScalarOp(cond, y.value, (_ + _))
	def condAdd(cond: Seq[Boolean], y: Float) = condScalarOp(cond, y, (_ + _))

	def condSub(cond: Seq[Boolean], y: Vector) = condVectorOp(cond, y, (_ - _))
	def condSub(cond: Seq[Boolean], y: Scalar) = condScalarOp(cond, y.value, (_ - _))
	def condSub(cond: Seq[Boolean], y: Float) = condScalarOp(cond, y, (_ - _))

	def condMul(cond: Seq[Boolean], y: Vector) = condVectorOp(cond, y, (_ * _))
	def condMul(cond: Seq[Boolean], y: Scalar) = condScalarOp(cond, y.value, (_ * _))
	def condMul(cond: Seq[Boolean], y: Float) = condScalarOp(cond, y, (_ * _))

	def condDiv(cond: Seq[Boolean], y: Vector) = condVectorOp(cond, y, (_ / _))
	def condDiv(cond: Seq[Boolean], y: Scalar) = condScalarOp(cond, y.value, (_ / _))
	def condDiv(cond: Seq[Boolean], y: Float) = condScalarOp(cond, y, (_ / _))

	def neg() = new Vector(id, values map (x => -x))
	
	// compares vectors by the sum of their elements
	def min(y: Vector) = if (this.values.sum > y.values.sum) y else this
	/**
	 * Ties return this, and the two vectors may differ in size.
	 */
	def max(y: Vector) = if (this.values.sum < y.values.sum) y else this
	def abs() = new Vector(id, values map (scala.math.abs(_)))
	/**
	 * Expands a one-element vector, so [5].repeat(3) gives [5,5,5].
	 */
	def repeat(newSize: Int) = {
		assert(this.size == 1)
		new Vector(id, Array.fill[Float](newSize)(values(0)))
	}

	/**
	 * The bounds are inclusive, and NaN passes through because both comparisons are false.
	 */
	def clip(min: Float, max: Float) = {
		new Vector(id, values.map(x => {
			if (x < min) {
				min			
			} else if (x > max) {
				max
			} else {
				x
			}
		}))
	}

	/**
	 * Both zero and NaN map to 0.
	 */
	def sign() = {
		new Vector(id, values.map(x => {
			if (x < 0) {
				-1.0f
			} else if (x > 0) {
				1.0f
			} else {
				0.0f
			}
		}))
	}
	
	/**
	 * The Boolean array can serve as the cond mask for condAdd and the other masked methods. For
	 * example, [1,5].isLess(3) gives [true,false].
	 */
	def isLess(a: Float) = {
		val ret = Array.ofDim[Boolean](size)
		var i = 0
		while (i < size) {
			ret(i) = values(i) < a
			i += 1
		}
		ret
	}

	def isGreater(a: Float) = {
		val ret = Array.ofDim[Boolean](size)
		var i = 0
		while (i < size) {
			ret(i) = values(i) > a
			i += 1
		}
		ret
	}
	

	/**
	 * Writes the id and then the values, space-separated, which is the layout parseFromString
	 * reads.
	 */
	override def toString() = id.toString() + " " + values.mkString(" ")
}

object Vector {
	/**
	 * Empty tokens from runs of whitespace are dropped. The id goes through Double, so "3.0"
	 * becomes 3. For example, "7 1.5 2" with dimension 2 gives id 7 and values [1.5,2].
	 */
	def parseFromString(dimension: Int, s: String): Vector = {
		val tokens = s.split("""\s""").filter(_.trim.size > 0)
		val id = tokens(0).toDouble.toInt

		val values = tokens.drop(1).map(_.toFloat)
		assert(values.size == dimension)
		new Vector(id, values)
	}
	def parseFromString(s: String): Vector = parseFromString(1, s)
	// expects "label index:value ... #id"
	def parseFromSVMLightString(dimension: Int, s: String): (Vector, Vector) = {
		// Each index is a zero-based position in a dense array of the given dimension, so an index
		// at or past it throws. For example, "1 0:2.5 2:1 #4" with dimension 3 gives features
		// [2.5,0,1] and label [1], both with id 4.
		val tokens = s.split("""\s""").filter(_.trim.size > 0)
		assert(tokens.last.charAt(0) == '#')
		val id = tokens.last.substring(1).toDouble.toInt
		val label = tokens(0).toFloat
		val values = Array.fill[Float](dimension)(0)
		val valueTokens = tokens.drop(1).dropRight(1)
		valueTokens.foreach( (token) => {
			val x = token.split(":")
			values(x(0).trim.toInt) = x(1).trim.toFloat
		})
		(new Vector(id, values), new Vector(id, Array(label)))
	}
	/**
	 * The default dimension 1 only fits index 0.
	 */
	def parseFromSVMLightString(s: String): (Vector, Vector) = parseFromSVMLightString(1, s)

	def ones(x: Vector) = new Vector(-1, Array.fill[Float](x.size)(1.0f))
	def zeros(x: Vector) = new Vector(-1, Array.fill[Float](x.size)(0.0f))
	def ones(length: Int) = new Vector(-1, Array.fill[Float](length)(1.0f))
	def zeros(length: Int) = new Vector(-1, Array.fill[Float](length)(0.0f))
	/**
	 * Float.MinValue is the most negative finite float, not the smallest positive one.
	 */
	def minValue(length: Int) = new Vector(-1, Array.fill[Float](length)(Float.MinValue))
	def maxValue(length: Int) = new Vector(-1, Array.fill[Float](length)(Float.MaxValue))

	def printType(x: Vector) = {
		// Prints the ClassTag of the static type, so the output is for Vector.
		def f[T](v: T)(implicit ev: ClassTag[T]) = ev.toString
		println(f(x))
	}

	implicit def vectorWrapper(ds: org.apache.flink.api.scala.DataSet[Vector]) = new VectorDataSet(ds)
}
