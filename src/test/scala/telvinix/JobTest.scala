/*
 * Runs the whole Job locally on a synthetic Gaussian bump and checks that the center, width and
 * height come out right. The companion object holds the temporary input files that TelviNixTest
 * also reuses.
 */
package telvinix

import java.io.File
import java.nio.file.Files

import org.apache.flink.client.LocalExecutor
import org.junit.Assert._
import org.junit.Test

object JobTest {
  val dir = Files.createTempDirectory("telvinix").toFile

  // 20 points of a 2-d Gaussian bump with center (1, 1.4), width 0.5 and height 3, as residuals.
  val points = write("points", (for (x <- 0 to 4; y <- 0 to 3) yield (x * 0.5, 0.4 + y * 0.5)).zipWithIndex.map {
    // Each line is the value, then index:coordinate pairs, then #id. The point x=1, y=1.4 has
    // index 10 and value 3·exp(0) = 3.
    case ((x, y), i) => s"${3 * math.exp(-((x - 1) * (x - 1) + (y - 1.4) * (y - 1.4)) / 0.5)} 0:$x 1:$y #$i"
  })

  def write(name: String, lines: Seq[String]) = {
    val file = new File(dir, name)
    Files.write(file.toPath, lines.mkString("\n").getBytes)
    file.getPath
  }

  def read(path: String) = scala.io.Source.fromFile(path).getLines.toList.sorted

  /**
   * Extra arguments go after the defaults, and the random file holds one line with id 0.
   */
  def args(name: String, random: String, more: String*) = Seq(s"in_file=$points", s"out_file=$dir/$name",
    s"random_file=${write("random-" + name, Seq("0 " + random))}", "dimensions=2", "N=20",
    s"width_candidates_file=${write("widths", Seq("0 0.1 0.1", "1 0.5 0.5", "2 2 2", "3 8 8"))}", "N_width_candidates=4") ++ more
}

class JobTest {
  import JobTest._

  def runJob(name: String, more: String*) = {
    LocalExecutor.execute(new Job, args(name, "0.5", more: _*): _*)
    val lines = read(s"$dir/$name")
    // The sorted output starts with the center and has two more lines, which are returned as float
    // arrays.
    assertEquals("0 1.0 1.4", lines(0))
    assertEquals(2, lines.size - 1)
    lines.tail.map(_.split(" ").map(_.toFloat))
  }

  @Test def fitsBumpFromWidthCandidates(): Unit = {
    val List(width, height) = runJob("single")
    assertArrayEquals(Array(1f, 0.5f, 0.5f), width, 0f)
    assertEquals(3f, height(1), 1e-3f)
  }

  @Test def gradientDescentMovesWidthToBump(): Unit = {
    val List(width, height) = runJob("multi", "multi_bump_boost=1", "start_width=1")
    assertArrayEquals(Array(1f, 0.5f, 0.5f), width, 0.05f)
    assertEquals(3f, height(1), 0.1f)
  }
}
