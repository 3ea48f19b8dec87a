/*
 * Builds a Flink program plan: the arguments become a TelviNixConfig, TelviNix adds its operators
 * to the execution environment, and the plan is then named and given the configured default
 * parallelism.
 */
package telvinix

import org.apache.flink.api.common.{Program, ProgramDescription}
import org.apache.flink.api.java.operators.translation.JavaPlan
import org.apache.flink.api.scala._

class Job extends Program with ProgramDescription with Serializable {
  override def getDescription() = {
    "Parameters: [config_params]"
  }
  
  override def getPlan(args: String*): JavaPlan = {
    val env = ExecutionEnvironment.getExecutionEnvironment

    val config = new TelviNixConfig(args)

    val telviNix = new TelviNix(config)
    telviNix.createPlan(env)

	/**
	 * The plan is taken only after createPlan, so it contains the operators TelviNix registered.
	 */
	val plan = env.createProgramPlan("TelviNix")
    plan.setDefaultParallelism(config.numSubTasks)
	  
	return plan
  }
}
