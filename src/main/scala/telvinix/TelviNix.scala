/*
 * Builds Flink batch plans that fit one kernel term to labelled points read from an SVMLight file.
 * calcCenter draws a center point at random, weighted by squared residual. calcWidthHeight then
 * picks a width: calcBBWidthHeight scores a fixed list of candidate widths, and calcMBBWidthHeight
 * runs sign-based gradient steps on a log10 width. Both return the least-squares height for that
 * width. createPlanFirstIteration chains these steps and writes center, width and height as
 * vectors tagged 0, 1 and 2. The steps depend on point ids running 0..N and on the one-element
 * broadcast sets the helpers pass between stages.
 */
package telvinix

import telvinix.VectorDataSet._

import org.apache.flink.api.common.functions._
import org.apache.flink.api.scala._
import org.apache.flink.configuration.Configuration

import scala.collection.JavaConversions._
import scala.math.exp

/**
 * The lambdas and anonymous rich functions below use config and LOG_N_10 from this instance, so
 * the instance is shipped with them and must be serializable.
 */
class TelviNix(config: TelviNixConfig) extends Serializable{

  // natural logarithm of 10
  val LOG_N_10 = 2.3025851f

  /**
   * Only adds sources, operators and sinks to env; the job runs when the environment is executed.
   */
  def createPlan(env: ExecutionEnvironment) = {
    createPlanFirstIteration(env)
  }
  
  /**
   * Writes the dot product of the feature vectors and the labels of the input points.
   */
  def createPlanDotProduct(env: ExecutionEnvironment) = {
    val labeledPoints = env.readTextFile(config.inFile).map(Vector.parseFromSVMLightString(config.dimensions, _))
    val X = labeledPoints.map(_._1);
    val Y = labeledPoints.map(_._2);
    val Z = X.dot(Y);
    Z.map(_.toString).writeAsText(config.outFile)
  }

  /**
   * Runs only the center selection for random row 0 and writes the chosen center.
   */
  def createPlanCalcCenter(env: ExecutionEnvironment) = {
    val labeledPoints = env.readTextFile(config.inFile).map(Vector.parseFromSVMLightString(config.dimensions, _))
    val X = labeledPoints.map(_._1)
    val residual = labeledPoints.map(_._2)
    val randoms = env.readTextFile(config.randomFile).map(Vector.parseFromString(_))
    val center = calcCenter(env, X, residual, randoms, 0)
    center.map(_.toString).writeAsText(config.outFile)
  }

  /**
   * The center feeds both width and height, and all three are re-tagged with ids 0, 1 and 2 so the
   * output lines can be told apart after the union.
   */
  def createPlanFirstIteration(env: ExecutionEnvironment) = {
    val labeledPoints = env.readTextFile(config.inFile).map(Vector.parseFromSVMLightString(config.dimensions, _))
    val X = labeledPoints.map(_._1)
    val residual = labeledPoints.map(_._2)
    val randoms = env.readTextFile(config.randomFile).map(Vector.parseFromString(_))
    // Null when no candidate file is set. Only the multiTelviNix path works without candidates.
    val widthCandidates = if (config.widthCandidatesFile == null) null else env.readTextFile(config.widthCandidatesFile).map(Vector.parseFromString(config.dimensions, _))
    val center = calcCenter(env, X, residual, randoms, 0)    
    val (width, height) = calcWidthHeight(env, X, residual, widthCandidates, center)
    val center_out = center.map(x => Vector(0, x.values))
    val width_out = width.map(x => Vector(1, x.values))
    val height_out = height.map(x => Vector(2, x.values))
    center_out.union(width_out).union(height_out).map(_.toString).writeAsText(config.outFile)
  }
  
  /**
   * Selects a center by roulette wheel over squared residuals: ys is the total squared residual
   * times the random value whose id equals iteration. The center is the point at the position
   * where the running sum first reaches ys. For example, with squared residuals 1, 4, 4 the prefix
   * sums are 1, 5, 9; a random value of 0.6 gives ys 5.4, two prefix sums lie below it, and the
   * point with id 2 is chosen.
   */
  def calcCenter(env: ExecutionEnvironment, X: DataSet[Vector], residual: DataSet[Vector], randoms: DataSet[Vector], iteration: Int): DataSet[Vector] = {
    val residual2 = residual * residual
    val ys = residual2.sumV * randoms.filter(_.id == iteration).neutralize
    
    val emptyDataSet = env.fromCollection[Vector](Seq())
    val sumVector = env.fromCollection(Seq(Vector.zeros(1)))
    // Each superstep adds one squared residual to the running sum held under id -1 and emits the
    // new total keyed by the point's id. N + 1 supersteps cover ids 0..N.
    val cumSum = emptyDataSet.iterateDelta(sumVector.union(residual2), config.N + 1, Array("id")) { (solutionset, workset) =>
      val current = workset.filter(new RichFilterFunction[Vector] {
        def filter(x: Vector) : Boolean = {
          // Superstep numbers start at 1, so superstep k picks the point with id k - 1.
          x.id == (getIterationRuntimeContext.getSuperstepNumber - 1)
        }
      })
      val oldSum = workset.filter(_.id == -1)
      val sum = add(oldSum, current.neutralize)
      
      // Drops the previous sum and puts in the updated one, so the workset holds exactly one
      // running total.
      val newWorkset = workset.filter(_.id != -1).union(sum)
      val delta = sum.map(new RichMapFunction[Vector, Vector] {
        def map(x: Vector) = {
          val iteration = getIterationRuntimeContext.getSuperstepNumber
          Vector(iteration - 1, x.values)
        }
      })
      (delta, newWorkset)
    }
    
    // Counts the prefix sums strictly below ys. The extra Tuple1(0) makes the sum return 0 instead
    // of nothing when no prefix sum qualifies, which selects id 0.
    val index = cumSum.filter(new RichFilterFunction[Vector] {
      var y: Vector = null
      override def open(config: Configuration): Unit = {
        y = getRuntimeContext().getBroadcastVariable[Vector]("ys").toList.head
      }
      override def filter(x: Vector) =
      {        
        x.values(0) < y.values(0)
      }
    }).withBroadcastSet(ys, "ys").map(x => Tuple1(1)).union(env.fromElements(Tuple1(0))).sum(0)
    
    // Keeps only the input point whose id equals the broadcast index. If index exceeds the largest
    // id, the result is empty.
    val center = X.filter(new RichFilterFunction[Vector] {
      var index: Int = -1
      override def open(config: Configuration): Unit = {
        val x = getRuntimeContext().getBroadcastVariable[Tuple1[Int]]("index").toList.head
        index = x._1
      }
      override def filter(x: Vector) =
      {        
        x.id == index
      }
    }).withBroadcastSet(index, "index")
    
    center.neutralize
  }
    
  /**
   * Gives each point exp of minus the summed values of (x - center)*(x - center)/width. The value
   * is 1 at the center and falls with distance, more slowly for larger widths.
   */
  def getKernelVector(X: DataSet[Vector], center: DataSet[Vector], width: DataSet[Vector]) = {
    X.map(new RichMapFunction[Vector, Vector] {
      var center: Vector = null
      var width: Vector = null
      override def open(config: Configuration): Unit = {
        center = getRuntimeContext().getBroadcastVariable[Vector]("center").toList.head
        width = getRuntimeContext().getBroadcastVariable[Vector]("width").toList.head
      }
      def map(x: Vector) = {
        Vector(x.id, Array(exp(-((x - center) * (x - center) / width).values.sum).toFloat))
      }
    }).withBroadcastSet(center, "center").withBroadcastSet(width, "width")
  }
  
  /**
   * width here is a log10 width, and invPow(10f) turns it into the width passed to the kernel.
   * height is the least-squares fit (k·r)/(k·k). The result scales the squared distances times the
   * kernel by the constant, takes the dot product with the remaining residual r - height*k, and
   * multiplies by 2*height.
   */
  def getGradient(X: DataSet[Vector], residuals: DataSet[Vector], center: DataSet[Vector], width: DataSet[Vector]): DataSet[Vector] = {
    val kv = getKernelVector(X, center, width.map(_.invPow(10f)))
    val height = ((kv.dot(residuals))/kv.dot(kv)).neutralize
    val constant = width.map(_.neg.invPow(10f) * LOG_N_10)
    return (((X.map(new RichMapFunction[Vector, Vector] {
      var center: Vector = null
      var constant: Vector = null
      override def open(config: Configuration): Unit = {
        center = getRuntimeContext().getBroadcastVariable[Vector]("center").toList.head
        constant = getRuntimeContext().getBroadcastVariable[Vector]("constant").toList.head
      }
      def map(x: Vector) = {
        Vector(x.id, ((x - center).square * constant).values)
      }
    }).withBroadcastSet(center, "center").withBroadcastSet(constant, "constant")
    * kv).dot(residuals - kv.cross(height).map(x => x._1 * x._2.value))) * (height * 2f))
  }
  
  /**
   * Each superstep scores the candidate whose id is superstep - 1. The score is (k·r)^2/(k·k), the
   * drop in squared error when one kernel with the best height is fitted.
   */
  def calcBBWidthHeight(env: ExecutionEnvironment, X: DataSet[Vector], residual: DataSet[Vector], widthCandidates: DataSet[Vector], center: DataSet[Vector]) = {
    val emptyDataSet = env.fromCollection[Vector](Seq())
    
    // get best width
    val costs = emptyDataSet.iterateDelta(widthCandidates, config.NWidthCandidates, Array("id")) { (solutionset, workset) =>
      val currentWidth = workset.filter(new RichFilterFunction[Vector] {
        def filter(x: Vector) : Boolean = {
          x.id == (getIterationRuntimeContext.getSuperstepNumber - 1)
        }
      })      
      val kernelVector = getKernelVector(X, center, currentWidth)
      val cost = ((kernelVector.dot(residual).map(x => x*x))/kernelVector.dot(kernelVector)).neutralize

      val delta = cost.map(new RichMapFunction[Vector, Vector] {
        def map(x: Vector) = {
          val iteration = getIterationRuntimeContext.getSuperstepNumber
          Vector(iteration - 1, x.values)
        }
      })
      (delta, workset)
    }
    
    // The candidate whose id matches field 0 of the best cost becomes the width.
    val maxCost = costs.maxV()

    val width = maxCost.join(widthCandidates).where(0).equalTo("id").map(_._2).neutralize
      
    val kernelVector = getKernelVector(X, center, width)
    val height = ((kernelVector.dot(residual))/(kernelVector.dot(kernelVector))).neutralize
    (width, height)
  }
  
  /**
   * The state set holds three tagged vectors: id 0 is the log10 width, starting at startWidth in
   * each dimension; id 1 is the step size per dimension, starting at 0.01; id 2 is the previous
   * gradient, starting at zeros.
   */
  def calcMBBWidthHeight(env: ExecutionEnvironment, X: DataSet[Vector], residual: DataSet[Vector], center: DataSet[Vector]) = {
    // init width
    var width = env.fromCollection(Seq(Vector.ones(config.dimensions)*config.startWidth)).map(x => new Vector(0, x.values))

    val update = env.fromCollection(Seq(Vector.ones(config.dimensions)*0.01f)).map(x => new Vector(1, x.values))
    val lastGradient = env.fromCollection(Seq(Vector.zeros(config.dimensions))).map(x => new Vector(2, x.values))
    
    val stepSet0 = width.union(update).union(lastGradient)

    val stepSet = stepSet0.iterate(config.gradientDescentIterations) {
      stepSet =>
        val width = stepSet.filter(_.id == 0)
        var update = stepSet.filter(_.id == 1)
        var lastGradient = stepSet.filter(_.id == 2)

        val gradient = getGradient(X, residual, center, width)
        // A positive product means the gradient kept its sign in that dimension. On the first step
        // the previous gradient is zero, so the product is 0 and neither scaling in the update
        // applies.
        val term = gradient * lastGradient.neutralize
        lastGradient = gradient.map(x => new Vector(2, x.values))
        

        // Copied into locals because inside the rich function the name config refers to the open()
        // parameter, not to the TelviNixConfig.
        val minWidthUpdate = config.minWidthUpdate
        val maxWidthUpdate = config.maxWidthUpdate
        update = update.map(new RichMapFunction[Vector, Vector] {
          var term: Vector = null
          override def open(config: Configuration): Unit = {
            term = getRuntimeContext().getBroadcastVariable[Vector]("term").toList.head
          }
          // Per-dimension step size: it is halved where the gradient changed sign since the last
          // step and multiplied by 1.2 where the sign stayed the same. It is then clipped to
          // [min_width_update, max_width_update].
          def map(x: Vector) = { x.condMul(term.isLess(0f), 0.5f).condMul(term.isGreater(0f), 1.2f).clip(minWidthUpdate, maxWidthUpdate)}
        }).withBroadcastSet(term, "term")
        
        // The log10 width moves by the step size towards where the squared error falls.
        val newWidth = add(width.neutralize, update.neutralize * gradient.map(_.sign)).map(x => new Vector(0, x.values))
        newWidth.union(update).union(lastGradient)
    }

    // Converts the final log10 width back with invPow(10f) before computing the kernel and the
    // least-squares height.
    width = stepSet.filter(_.id == 0).map(_.invPow(10f))
    
    val kernelVector = getKernelVector(X, center, width)
    val height = ((kernelVector.dot(residual))/(kernelVector.dot(kernelVector))).neutralize
    (width, height)
  }
  
  /**
   * multiTelviNix selects gradient descent on the width; otherwise the candidate file must be
   * present, because widthCandidates is passed through unchecked.
   */
  def calcWidthHeight(env: ExecutionEnvironment, X: DataSet[Vector], residual: DataSet[Vector], widthCandidates: DataSet[Vector], center: DataSet[Vector]) = {
    if (!config.multiTelviNix)
      calcBBWidthHeight(env, X, residual, widthCandidates, center)
    else
      calcMBBWidthHeight(env, X, residual, center)
  }
}
