/*
 * Runs single plan steps of TelviNix in a local environment and reads back their sorted output.
 */
package telvinix

import org.apache.flink.api.scala._
import org.junit.Assert._
import org.junit.Test

class TelviNixTest {
  import JobTest._

  def runPlan(name: String, random: String, in: String = points)(plan: (TelviNix, ExecutionEnvironment) => Unit) = {
    val env = ExecutionEnvironment.createLocalEnvironment(1)
    // The in argument is appended as a second in_file entry after the one args already sets.
    plan(new TelviNix(new TelviNixConfig(args(name, random, s"in_file=$in"))), env)
    env.execute()
    read(s"$dir/$name")
  }

  @Test def dotProductSumsLabelTimesPoint(): Unit = {
    val in = write("dot", Seq("2 0:1 1:3 #0", "-1 0:2 #1"))
    // Worked out, 2·(1, 3) + (-1)·(2, 0) = (0, 6), with the missing coordinate counting as 0.
    assertEquals(List("-1 0.0 6.0"), runPlan("dot-out", "0.5", in)(_.createPlanDotProduct(_)))
  }

  @Test def centerIsDrawnBySquaredResidual(): Unit = {
    assertEquals(List("-1 1.0 1.4"), runPlan("center", "0.5")(_.createPlanCalcCenter(_)))
    // No prefix sum lies below a threshold of 0, so the first point is the center.
    assertEquals(List("-1 0.0 0.4"), runPlan("center0", "0.0")(_.createPlanCalcCenter(_)))
  }
}
