/*
 * Parses "key=value" arguments into mutable settings, then checks that the required ones are
 * present, throwing on the first missing one. Fields not given keep their defaults.
 */
package telvinix

class TelviNixConfig(params: Seq[String]) extends Serializable {

  var inFile: String = null
  var randomFile: String = null
  var outFile: String = null

  var dimensions: Int = -1
  var N = -1
  var numSubTasks = 1

  var widthCandidatesFile: String = null
  var NWidthCandidates = -1

  var iterations: Int = 30
  var multiTelviNix = false
  var gradientDescentIterations = 30
  var cache = false

  var startWidth = 1.0f
  var minWidth = -4
  var maxWidth = 6
  var minWidthUpdate = 0.00000001f
  var maxWidthUpdate = 10f

  // Parameters come as "key=value"; an unknown key fails the match
  for (param <- params) {
    val index = param.indexOf("=")
    // A parameter with no "=", or one starting with "=", gives index -1 or 0 and is skipped.
    if (index > 0) {
      val key = param.substring(0, index)
      // Only the first "=" splits, so "out_file=a=b" sets outFile to "a=b"; a key given twice
      // keeps its last value.
      val value = param.substring(index + 1)
      key match {
        case "in_file" => inFile = value
        case "random_file" => randomFile = value
        case "out_file" => outFile = value
        // toInt and toFloat throw NumberFormatException on non-numeric values.
        case "dimensions" => dimensions = value.toInt
        case "N" => N = value.toInt
        case "width_candidates_file" => widthCandidatesFile = value
        case "N_width_candidates" => NWidthCandidates = value.toInt
        case "iterations" => iterations = value.toInt
        // Only exactly "1" turns a flag on; "true" sets it to false.
        case "multi_bump_boost" => multiTelviNix = value == "1"
        case "gradient_descent_iterations" => gradientDescentIterations = value.toInt
        case "cache" => cache = value == "1"
        case "start_width" => startWidth = value.toFloat
        case "min_width" => minWidth = value.toInt
        case "max_width" => maxWidth = value.toInt
        case "min_width_update" => minWidthUpdate = value.toFloat
        case "max_width_update" => maxWidthUpdate = value.toFloat
      }
    }
  }
  // Checks run after every parameter is read, so argument order does not matter.
  if (inFile == null)
    throw new Exception("Need inFile parameter.")
  if (randomFile == null)
    throw new Exception("Need randomFile parameter.")
  if (outFile == null)
    throw new Exception("Need outFile parameter.")
  if (dimensions <= 0)
    throw new Exception("Need dimensions parameter.")
  // The width candidate file and a positive count are required only when multiTelviNix is off.
  if (!multiTelviNix && (widthCandidatesFile == null || NWidthCandidates <= 0))
    throw new Exception("Need widthCandidatesFile parameter.")
}
