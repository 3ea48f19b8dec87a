/*
 * Checks the distributed vector and scalar operations on small hand-made data sets. All results of
 * a test come from one local job through collect, which returns each named result as a sorted,
 * comma-joined string.
 */
package telvinix

import org.apache.flink.api.scala._
import org.junit.Assert._
import org.junit.Test

class DataSetAlgebraTest {
  val env = ExecutionEnvironment.createLocalEnvironment(1)

  // Runs all results in one job; each result's lines, sorted.
  def collect(results: (String, DataSet[_])*) = {
    // Prefixing each line with its name and a colon lets one union and one collect fetch every
    // result. The colon keeps scalar from matching the scalars lines. An empty results list makes
    // reduce throw.
    val all = results.map { case (name, set) => set.map(name + ":" + _) }.reduce(_ union _).collect()
    results.map { case (name, _) => name -> all.filter(_.startsWith(name + ":")).map(_.drop(name.size + 1)).sorted.mkString(", ") }.toMap
  }

  @Test def vectorDataSet(): Unit = {
    val X = env.fromElements(Vector(0, Array(1f, 2f)), Vector(1, Array(3f, 4f)), Vector(2, Array(5f, 6f)))
    val Y = env.fromElements(Vector(1, Array(2f, 2f)), Vector(2, Array(1f, -1f)), Vector(3, Array(9f, 9f)))
    val s = env.fromElements(Scalar(1, 10f), Scalar(2, 0.5f))
    // Binary operations on two data sets keep only the ids present in both. Add gives id 1 as
    // (3+2, 4+2) = (5, 6) and id 2 as (5+1, 6-1) = (6, 5).
    val r = collect("add" -> VectorDataSet.add(X, Y), "vector" -> (X - Vector(9, Array(1f, 1f))), "scalar" -> (X * Scalar(9, 2f)),
      "float" -> (X / 2f), "scalars" -> (X * s), "dot" -> X.dot(Y), "sum" -> X.sumV, "min" -> X.minV, "max" -> Y.maxV,
      "abs" -> Y.absV, "neutral" -> Y.neutralize)
    assertEquals("1 5.0 6.0, 2 6.0 5.0", r("add"))
    assertEquals("0 0.0 1.0, 1 2.0 3.0, 2 4.0 5.0", r("vector"))
    assertEquals("0 2.0 4.0, 1 6.0 8.0, 2 10.0 12.0", r("scalar"))
    assertEquals("0 0.5 1.0, 1 1.5 2.0, 2 2.5 3.0", r("float"))
    assertEquals("1 30.0 40.0, 2 2.5 3.0", r("scalars"))
    // Dot sums the per-id products under id -1: (3·2, 4·2) + (5·1, 6·-1) = (11, 2).
    assertEquals("-1 11.0 2.0", r("dot"))
    assertEquals("-1 9.0 12.0", r("sum"))
    assertEquals("0 1.0 2.0", r("min"))
    assertEquals("3 9.0 9.0", r("max"))
    assertEquals("1 2.0 2.0, 2 1.0 1.0, 3 9.0 9.0", r("abs"))
    assertEquals("-1 1.0 -1.0, -1 2.0 2.0, -1 9.0 9.0", r("neutral"))
  }

  @Test def scalarDataSet(): Unit = {
    val A = env.fromElements(Scalar(0, 1f), Scalar(1, -3f), Scalar(2, 5f))
    val B = env.fromElements(Scalar(1, 2f), Scalar(2, 4f), Scalar(3, 7f))
    val r = collect("add" -> ScalarDataSet.add(A, B), "div" -> (A / B), "scalar" -> (A - Scalar(9, 1f)), "float" -> (A * 2f),
      "dot" -> A.dot(B), "sum" -> A.sumV, "min" -> A.minV, "max" -> A.maxV, "abs" -> A.absV, "neutral" -> B.neutralize)
    assertEquals("1 -1.0, 2 9.0", r("add"))
    assertEquals("1 -1.5, 2 1.25", r("div"))
    assertEquals("0 0.0, 1 -4.0, 2 4.0", r("scalar"))
    assertEquals("0 2.0, 1 -6.0, 2 10.0", r("float"))
    assertEquals("-1 14.0", r("dot"))
    assertEquals("-1 3.0", r("sum"))
    assertEquals("1 -3.0", r("min"))
    assertEquals("2 5.0", r("max"))
    assertEquals("0 1.0, 1 3.0, 2 5.0", r("abs"))
    assertEquals("-1 2.0, -1 4.0, -1 7.0", r("neutral"))
  }
}
