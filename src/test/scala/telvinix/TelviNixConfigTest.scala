/*
 * Checks which parameters TelviNixConfig requires, how it reads flags, and the messages it fails
 * with.
 */
package telvinix

import org.junit.Assert._
import org.junit.Test

class TelviNixConfigTest {
  val required = Seq("in_file=i", "random_file=r", "out_file=o", "dimensions=2", "width_candidates_file=w", "N_width_candidates=3")

  /**
   * Returns the empty string when construction succeeds, otherwise the exception's message.
   */
  def error(params: String*) = try { new TelviNixConfig(params); "" } catch { case e: Exception => e.getMessage }

  @Test def requiredParametersAndFlags(): Unit = {
    assertEquals("", error(required: _*))
    // A missing N_width_candidates is reported as a missing widthCandidatesFile, and dimensions=0
    // counts as missing.
    for ((key, name) <- Seq("in_file" -> "inFile", "random_file" -> "randomFile", "out_file" -> "outFile",
        "dimensions" -> "dimensions", "width_candidates_file" -> "widthCandidatesFile", "N_width_candidates" -> "widthCandidatesFile"))
      assertEquals(s"Need $name parameter.", error(required.filterNot(_.startsWith(key + "=")): _*))
    assertEquals("Need dimensions parameter.", error(required :+ "dimensions=0": _*))

    // Only multi_bump_boost=1 does without width candidates; entries without a key are skipped.
    val multi = required.take(4) ++ Seq("multi_bump_boost=1", "noise", "=x", "cache=1")
    val config = new TelviNixConfig(multi)
    assertTrue(config.multiTelviNix && config.cache)
    // Flags are set only by the value 1, so true or yes leave them off.
    assertEquals("Need widthCandidatesFile parameter.", error(multi :+ "multi_bump_boost=true": _*))
    assertFalse(new TelviNixConfig(required :+ "cache=yes").cache)
  }

  /**
   * An unknown key is rejected with a MatchError rather than a message.
   */
  @Test(expected = classOf[MatchError]) def unknownKeyFails(): Unit = new TelviNixConfig(required :+ "iteration=3")
}
