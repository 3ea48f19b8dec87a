package telvinix
import org.apache.flink.api.scala._

/**
 * Scalar vector operations
 * */
class ScalarDataSet(X:DataSet[Scalar]){
  /* Infix methods for ScalarDataSet-ScalarDataSet operations */
  def + (Y:DataSet[Scalar]) = ScalarDataSet.add(X, Y)
  def - (Y:DataSet[Scalar]) = ScalarDataSet.subt(X, Y)
  /**
   * Also backs dot, which therefore sums only the products of ids present in both sets.
   */
  def * (Y:DataSet[Scalar]) = ScalarDataSet.mult(X, Y)
  def / (Y:DataSet[Scalar]) = ScalarDataSet.div(X, Y)
  /* Infix methods for ScalarDataSet-Scalar operations */
  def + (y:Scalar) = ScalarDataSet.add(X, y)
  def - (y:Scalar) = ScalarDataSet.subt(X, y)
  def * (y:Scalar) = ScalarDataSet.mult(X, y)
  def / (y:Scalar) = ScalarDataSet.div(X, y)
  /* Infix methods for ScalarDataSet-Float operations  */
  def + (y:Float) = ScalarDataSet.add(X, y)
  def - (y:Float) = ScalarDataSet.subt(X, y)
  def * (y:Float) = ScalarDataSet.mult(X, y)
  def / (y:Float) = ScalarDataSet.div(X, y)
  /* Infix method joins datasets */
  def zip(Y:DataSet[Scalar]) = ScalarDataSet.zip(X,Y)
  /* Infix method calculates scalar product */
  def dot(Y:DataSet[Scalar]) = ScalarDataSet.dot(X,Y)
  /* Infix method sums all elements over all IDs */
  def sumV() = ScalarDataSet.sumV(X)
  /* Infix method finds minimal value over all IDs */
  def minV() = ScalarDataSet.minV(X)
  /* Infix method finds maximal value over all IDs */
  def maxV() = ScalarDataSet.maxV(X)
  /* Infix method calculates the element-wise absolute value */
  def absV() = ScalarDataSet.absV(X)
  /* Infix method make all Scalar values id=-1 */
  def neutralize() = ScalarDataSet.neutralize(X)
}
/**
 * Companion Object for ScalarDataSet class.
 * Provides binary operations for (ScalarDataSet, ScalarDataSet), (ScalarDataSet, Scalar) and (ScalarDataSet, Float)
 * as well as unary operations on a ScalarDataSet only.
 */
object ScalarDataSet {
  /* Methods for vector-vector operations, element-wise over matching IDs */
  def add(X1:DataSet[Scalar], X2:DataSet[Scalar]): DataSet[Scalar] = (X1 zip X2) map { x => x._1 + x._2 }
  /**
   * Pairs come from an inner join on id, so an id present in only one set yields no output, and an
   * id repeated k times in one set and m times in the other yields k times m results. The joined
   * tuple keeps X1 in _1, so this is X1 minus X2.
   */
  def subt(X1:DataSet[Scalar], X2:DataSet[Scalar]): DataSet[Scalar] = (X1 zip X2) map { x => x._1 - x._2 }
  def mult(X1:DataSet[Scalar], X2:DataSet[Scalar]): DataSet[Scalar] = (X1 zip X2) map { x => x._1 * x._2 }
  /**
   * Element-wise X1 divided by X2; swapping the zip operands would invert every quotient.
   */
  def div(X1:DataSet[Scalar], X2:DataSet[Scalar]): DataSet[Scalar] = (X1 zip X2) map { x => x._1 / x._2 }
  /* Methods for vector-scalar operations */
  def add(X1:DataSet[Scalar], x2:Scalar): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x+x2).value) }
  /**
   * Rebuilding with x.id keeps each element's own id whatever id the operator result carries, so
   * x2's id never reaches the output.
   */
  def subt(X1:DataSet[Scalar], x2:Scalar): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x-x2).value) }
  def mult(X1:DataSet[Scalar], x2:Scalar): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x*x2).value) }
  def div(X1:DataSet[Scalar], x2:Scalar): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x/x2).value) }
  /* Methods for vector-float operations */
  def add(X1:DataSet[Scalar], x2:Float): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x+x2).value) }
  /**
   * The id of each element is kept as in the Scalar overloads.
   */
  def subt(X1:DataSet[Scalar], x2:Float): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x-x2).value) }
  def mult(X1:DataSet[Scalar], x2:Float): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x*x2).value) }
  def div(X1:DataSet[Scalar], x2:Float): DataSet[Scalar] = X1 map { x => new Scalar(x.id, (x/x2).value) }
  /* Scalar product */
  def dot(X1:DataSet[Scalar], X2:DataSet[Scalar]): DataSet[Scalar] = (X1 * X2).sumV()
  /* Sum of all elements over all IDs */
  def sumV(X1:DataSet[Scalar]) = X1 reduce {_+_}
  /* Minimal of all elements over all IDs */
  def minV(X1:DataSet[Scalar]): DataSet[Scalar] = X1 reduce {_ min _}
  /* Maximal of all elements over all IDs */
  def maxV(X1:DataSet[Scalar]): DataSet[Scalar] = X1 reduce {_ max _}
  /* Absolute values of elements */
  def absV(X1:DataSet[Scalar]) = X1 map {_.abs()}
  /* Make all Scalar.id = -1 */
  def neutralize(X1:DataSet[Scalar]) = X1 map {x => new Scalar(-1, x.value)}
  /* Join DataSets */
  def zip(X1:DataSet[Scalar], X2:DataSet[Scalar]): JoinDataSet[Scalar, Scalar] = X1.join(X2).where{"id"}.equalTo{"id"}
}
