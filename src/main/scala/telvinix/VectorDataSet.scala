/*
 * Wraps a Flink DataSet of Vector so arithmetic can be written with infix operators, each
 * forwarding to a matching function in the companion object. Operations between two data sets
 * first pair elements by an inner join on the id field, then apply the Vector operator to each
 * pair. Operations with a single Vector, Scalar or Float map every element and rebuild it with its
 * own id. Reductions such as sumV, minV and maxV collapse the set with reduce, and dot combines an
 * element-wise product with sumV.
 */
package telvinix

import org.apache.flink.api.scala._

/**
 * The wrapped data set is only read: each method builds a new lazy Flink plan and leaves X as it
 * was.
 */
class VectorDataSet(X: DataSet[Vector]) {
  def +(Y: DataSet[Vector]): DataSet[Vector] = {return VectorDataSet.add(X, Y)}
  def -(Y: DataSet[Vector]): DataSet[Vector] = {return VectorDataSet.subt(X, Y)}
  def *(Y: DataSet[Vector]): DataSet[Vector] = {return VectorDataSet.mult(X, Y)}
  def /(Y: DataSet[Vector]): DataSet[Vector] = {return VectorDataSet.div(X, Y)}
  
  /**
   * The by-name parameter type gives these overloads a different erased signature from the
   * DataSet[Vector] ones, since both DataSet types erase to the same class and the overloads would
   * otherwise clash.
   */
  def +(Y: => DataSet[Scalar]): DataSet[Vector] = {return VectorDataSet.add(X, Y)}
  def -(Y: => DataSet[Scalar]): DataSet[Vector] = {return VectorDataSet.subt(X, Y)}
  def *(Y: => DataSet[Scalar]): DataSet[Vector] = {return VectorDataSet.mult(X, Y)}
  def /(Y: => DataSet[Scalar]): DataSet[Vector] = {return VectorDataSet.div(X, Y)}
  
  def +(y: Vector): DataSet[Vector] = {return VectorDataSet.add(X, y)}
  def -(y: Vector): DataSet[Vector] = {return VectorDataSet.subt(X, y)}
  def *(y: Vector): DataSet[Vector] = {return VectorDataSet.mult(X, y)}
  def /(y: Vector): DataSet[Vector] = {return VectorDataSet.div(X, y)}
  
  def +(y: Scalar): DataSet[Vector] = {return VectorDataSet.add(X, y)}
  def -(y: Scalar): DataSet[Vector] = {return VectorDataSet.subt(X, y)}
  def *(y: Scalar): DataSet[Vector] = {return VectorDataSet.mult(X, y)}
  def /(y: Scalar): DataSet[Vector] = {return VectorDataSet.div(X, y)}
  
  def +(y: Float): DataSet[Vector] = {return VectorDataSet.add(X, y)}
  def -(y: Float): DataSet[Vector] = {return VectorDataSet.subt(X, y)}
  def *(y: Float): DataSet[Vector] = {return VectorDataSet.mult(X, y)}
  def /(y: Float): DataSet[Vector] = {return VectorDataSet.div(X, y)}
  
  def zip(Y: DataSet[Vector]) = {VectorDataSet.zip(X, Y)}
  def zip(Y: => DataSet[Scalar]) = {VectorDataSet.zip(X, Y)}
  
  def dot(Y: DataSet[Vector]): DataSet[Vector] = {return VectorDataSet.dot(X, Y)}
  def dot(Y: => DataSet[Scalar]): DataSet[Vector] = {return VectorDataSet.dot(X, Y)}
  
  def sumV(): DataSet[Vector] = {return VectorDataSet.sumV(X)}
  def minV(): DataSet[Vector] = {return VectorDataSet.minV(X, 1)}
  def minV(dimensions: Int): DataSet[Vector] = {return VectorDataSet.minV(X, dimensions)}
  def maxV(): DataSet[Vector] = {return VectorDataSet.maxV(X, 1)}
  def maxV(dimensions: Int): DataSet[Vector] = {return VectorDataSet.maxV(X, dimensions)}
  def absV(): DataSet[Vector] = {return VectorDataSet.absV(X)}
  
  def neutralize(): DataSet[Vector] = {return VectorDataSet.neutralize(X)}
}

object VectorDataSet {
  /**
   * Only elements whose id appears in both sets yield a result. For ids 1, 2, 3 joined against 2,
   * 3, 4, the output holds two elements, and an id repeated on both sides yields every pairing.
   */
  def add(X1: DataSet[Vector], X2: DataSet[Vector]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 + x._2)}
  def subt(X1: DataSet[Vector], X2: DataSet[Vector]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 - x._2)}
  def mult(X1: DataSet[Vector], X2: DataSet[Vector]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 * x._2)}
  def div(X1: DataSet[Vector], X2: DataSet[Vector]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 / x._2)}
  
  def add(X1: DataSet[Vector], X2: => DataSet[Scalar]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 + x._2)}
  def subt(X1: DataSet[Vector], X2: => DataSet[Scalar]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 - x._2)}
  def mult(X1: DataSet[Vector], X2: => DataSet[Scalar]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 * x._2)}
  def div(X1: DataSet[Vector], X2: => DataSet[Scalar]): DataSet[Vector] = {X1.zip(X2).map(x => x._1 / x._2)}
  
  /**
   * The result is rebuilt with the element's original id so that later id-based joins still line
   * up with X1.
   */
  def add(X1: DataSet[Vector], x2: Vector): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x + x2).values))}
  def subt(X1: DataSet[Vector], x2: Vector): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x - x2).values))}
  def mult(X1: DataSet[Vector], x2: Vector): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x * x2).values))}
  def div(X1: DataSet[Vector], x2: Vector): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x / x2).values))}
  
  def add(X1: DataSet[Vector], x2: Scalar): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x + x2).values))}
  def subt(X1: DataSet[Vector], x2: Scalar): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x - x2).values))}
  def mult(X1: DataSet[Vector], x2: Scalar): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x * x2).values))}
  def div(X1: DataSet[Vector], x2: Scalar): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x / x2).values))}
  
  def add(X1: DataSet[Vector], x2: Float): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x + x2).values))}
  def subt(X1: DataSet[Vector], x2: Float): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x - x2).values))}
  def mult(X1: DataSet[Vector], x2: Float): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x * x2).values))}
  def div(X1: DataSet[Vector], x2: Float): DataSet[Vector] = {X1.map(x => new Vector(x.id, (x / x2).values))}
  
  /**
   * Multiplies the id-matched elements and sums them into a data set holding at most one Vector.
   * Empty input, or no matching ids, gives an empty result because reduce has nothing to combine.
   */
  def dot(X1: DataSet[Vector], X2: DataSet[Vector]): DataSet[Vector] = {return (X1 * X2).sumV()}
  def dot(X1: DataSet[Vector], X2: => DataSet[Scalar]): DataSet[Vector] = {return (X1 * X2).sumV()}
  
  def sumV(X1: DataSet[Vector]): DataSet[Vector] = {X1.reduce((x1, x2) => x1 + x2)}
  /**
   * Keeps the element with the smaller value field. On a tie the second operand wins, so which of
   * several equal elements survives depends on the order in which reduce combines them.
   */
  def minV(X1: DataSet[Vector], dimensions: Int): DataSet[Vector] = {X1.reduce((x1, x2) => if(x1.value < x2.value) x1 else x2)}
  def maxV(X1: DataSet[Vector], dimensions: Int): DataSet[Vector] = {X1.reduce((x1, x2) => if(x1.value > x2.value) x1 else x2)}
  def absV(X1: DataSet[Vector]): DataSet[Vector] = {return X1.map(x => x.abs)}
  
  /**
   * Every element gets id -1, so joining the result by id would pair each element with every
   * element on the other side that also has id -1.
   */
  def neutralize(X1: DataSet[Vector]): DataSet[Vector] = {X1.map(x => new Vector(-1, x.values))}
  
  /**
   * Inner join on the field named id. The result is a join data set of pairs that the arithmetic
   * functions map over.
   */
  def zip(X1: DataSet[Vector], X2: DataSet[Vector]) = {X1.join(X2).where("id").equalTo("id")}
  def zip(X1: DataSet[Vector], X2: => DataSet[Scalar]) = {X1.join(X2).where("id").equalTo("id")}
  
}
