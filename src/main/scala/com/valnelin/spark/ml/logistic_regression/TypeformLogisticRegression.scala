/*
 * Grid-searches Spark logistic regression settings, keeps the best-scoring set and retrains it
 * into a saved TypeformLogisticRegressionModel. fit first counts the models to train for progress
 * logs and turns an array features column into vectors. It then runs trainOneVersusAll with
 * finalModel false, which trains on split 0 and validates on split 1 or on per-class balanced
 * split 1. optimalModel picks the winning set, and fit sets finalModel to true before retraining
 * it. In that final pass trainOneVersusAllTrainOneModel also scores split 2 and writes negative
 * samples through getNegativeSamples. The mutable fields finalModel, totalModelsToTrain,
 * negativeSamples and statsInfo are shared across these calls, so the order in which fit sets
 * finalModel decides which splits each training call reads.
 */
package com.valnelin.spark.ml.logistic_regression

import com.valnelin.spark.ml.utils.{NegativeSample, NegativeSampleByClass, NegativeSamples, RangeObject, SummaryClassification, SummaryClassificationMultiClassPrediction2, SummaryClassificationOneClassPrediction2, TypeformModelsTraining}
import com.valnelin.spark.ml.utils.NegativeSamplesConverter._
import com.valnelin.spark.model.utils.{OneStat, Stats, WriteTxtFile}
import better.files._
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.classification.{LogisticRegression, LogisticRegressionModel}
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.ml.Estimator
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, lit, udf}
import org.apache.spark.sql.types.{ArrayType, DoubleType, IntegerType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import play.api.libs.json.Json

import scala.collection.mutable

/**
 * Besides the Params read through $(...), the class keeps mutable fields that fit and the helper
 * methods read and change while a run is in progress.
 */
class TypeformLogisticRegression(override val uid: String) extends Estimator[TypeformLogisticRegressionModel] with LogisticRegressionParams with TypeformModelsTraining   {

  @transient lazy val logg: Logger = Logger.getLogger(this.getClass.getName)
  // Touching logg here creates it during construction. With level WARN the many warn progress
  // messages print, but the info message in trainMultiClass is filtered out.
  logg.setLevel(Level.WARN)

  /**
   * Returns the input schema unchanged, so required columns are not checked up front; a missing
   * column only shows up as a Spark error during training.
   */
  override def transformSchema(schema: StructType): StructType = schema

  //Auxiliary constructor generating a random uid
  def this() = this(Identifiable.randomUID("TypeformLogisticRegression"))

  /**
   * defaultCopy builds a new instance through the uid constructor and copies param values; the
   * copy's mutable fields start from their initial values.
   */
  override def copy(extra: ParamMap): Estimator[TypeformLogisticRegressionModel] = defaultCopy(extra)

  /**
   * Switches between search (false) and final retrain (true). When true, some split filters widen
   * training to splits 0 and 1, and trained models are scored on split 2 and have their negative
   * samples written.
   */
  private var finalModel: Boolean = false

  var statsTest: Stats[Double] = new Stats[Double]()
  /**
   * statsInfo receives OneStat entries from optimalModel and fit that describe the chosen
   * hyperparameters.
   */
  var statsInfo: Stats[String]   = new Stats[String]()

  /**
   * Gains one NegativeSample per getNegativeSamples call for the life of this instance; each call
   * serializes the whole list, so later JSON files also hold earlier entries.
   */
  var negativeSamples     = NegativeSamples()
  //Initialize model counter
  var totalModelsToTrain: Int = 0

  //Getters for stats
  val getStatsInfo: Stats[String]      = this.statsInfo
  /**
   * Both getters hold the Stats objects that exist at construction; assigning a new Stats to
   * statsInfo or statsTest later leaves them pointing at the old ones.
   */
  val getStatsTest: Stats[Double]      = this.statsTest

  //Default parameter values
  setBalanceSampling(true)
  // RangeForThreshold defaults to a RangeObject built from 0.5, 0.5 and 0.0, and
  // OptimalModelCriteria defaults to weighted. setBalanceSampling above sets a value instead of a
  // default, so it logs a warning on every construction.
  setDefault(RangeForThreshold, RangeObject(0.5, 0.5, 0.0))
  setDefault(OptimalModelCriteria, "weighted")

  /**
   * Like every setter below, logs the param's doc text and new value at WARN, then stores the
   * value; only setOptimalModelCriteria checks its input.
   */
  def setAwsProfile(value: String): this.type = {
    logg.warn(s"Setting the properties ${AwsProfile.doc} mapping param to $value")
    set(AwsProfile, value)
  }

  def setTmpModels(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpModels.doc} mapping param to $value")
    set(TmpModels, value)
  }

  def setTmpNegativeSamplesOneVsAll(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpNegativeSamplesOneVsAll.doc} mapping param to $value")
    set(TmpNegativeSamplesOneVsAll, value)
  }

  def setTmpNegativeSamplesMulticlass(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpNegativeSamplesMulticlass.doc} mapping param to $value")
    set(TmpNegativeSamplesMulticlass, value)
  }

  def setIdCol(value: String): this.type = {
    logg.warn(s"Setting the properties ${IdCol.doc} mapping param to $value")
    set(IdCol, value)
  }

  def setRangeForPenalty(value: List[Double]): this.type = {
    logg.warn(s"Setting the properties ${RangeForPenalty.doc} mapping param to $value")
    set(RangeForPenalty, value)
  }

  def setRangeForElasicNet(value: List[Double]): this.type = {
    logg.warn(s"Setting the properties ${RangeForElasicNet.doc} mapping param to $value")
    set(RangeForElasicNet, value)
  }

  def setNumOfIter(value: Int): this.type = {
    logg.warn(s"Setting the properties ${NumOfIter.doc} mapping param to $value")
    set(NumOfIter, value)
  }


  def setInitialWeights(value: Option[Vector[Double]]):this.type = {
    logg.warn(s"Setting the properties ${InitialWeights.doc} mapping param to $value")
    set(InitialWeights, value)
  }

  /**
   * Each value becomes one threshold candidate in trainOneVersusAll, multiplying the number of
   * grid points.
   */
  def setRangeForThreshold(value: List[Double]):this.type = {
    logg.warn(s"Setting the properties ${RangeForThreshold.doc} mapping param to $value")
    set(RangeForThreshold, value)
  }

  /**
   * Maps class name to numeric label. When present, it fixes class order (ascending by value) and
   * names the per-class target columns, and its reverse turns labels back into names in negative
   * samples.
   */
  def setUseCaseMapping(value: Option[Map[String,Double]]): this.type = {
    logg.warn(s"Setting the properties ${UseCaseMapping.doc} mapping param to $value")
    set(UseCaseMapping, value)
  }

  /**
   * True selects the split_balanced and <class>_split_balanced columns for training and
   * validation; false selects the global split column.
   */
  def setBalanceSampling(value: Boolean): this.type = {
    logg.warn(s"Setting the properties ${BalanceSampling.doc} mapping param to $value")
    set(BalanceSampling, value)
  }

  /**
   * The assert guards only this setter. A value outside the three, stored any other way, makes
   * optimalModel return None, which sends fit to its no-model branch.
   */
  def setOptimalModelCriteria(value: String): this.type = {
    assert(List("all","unweighted","weighted").indexOf(value)>=0,s"Expected [all,unweighted,weighted] given $value")
    logg.warn(s"Setting the properties ${OptimalModelCriteria.doc} mapping param to $value")
    set(OptimalModelCriteria, value)
  }

  /**
   * Its length multiplies the grid passes in trainMultiClass and trainOneVersusAll; fit's model
   * count leaves it out.
   */
  def setRangeForStartingPoints(value: List[Int]):this.type = {
    logg.warn(s"Setting the properties ${RangeForStartingPoints.doc} mapping param to $value")
    set(RangeForStartingPoints, value)
  }

///  Sampling negative samples

  private val checkIfNotIncluded: UserDefinedFunction = udf((a: Double,b: mutable.WrappedArray[Double]) =>  if (b.indexOf(a)<0) true else false)

  //Create negative samples for multi class
  //when using balanced sampling this samples will always come from split 2
  private def  getNegativeSamples[T](dataset: Dataset[_],modelStats: SummaryClassification,hp: LogisticRegressionHyperParametersSet) ={
    logg.warn("")
    // Collects one NegativeSampleByClass per class of modelStats.statsPerClass; because entries
    // are prepended, the list ends up in reverse iteration order.
    var ngc  = List.empty[NegativeSampleByClass]
    //Check if sampling small classes or bigger one
    //if class above 99 pecentile sample 1% otherwise get max of 25 negative sample
    //minimum 25 negatives
    val idColName   = $(IdCol)
    // count() runs a Spark job over the whole prediction frame.
    val sizeFull    = dataset.count().toDouble
    // samplesize equals 25 for up to 2500 rows (2500 × 0.01 = 25) and is larger beyond that, e.g.
    // 100 for 10000 rows. Below, only equality with 25 matters: small frames use take(25), larger
    // ones a 1% sample.
    val samplesize  = math.max(25,sizeFull * 0.01)
    // k is the numeric label; it is compared with the label column and looked up in the reversed
    // mapping.
    for ((k, v) <- modelStats.statsPerClass) {
      //If we are evaluating multiclass models (not one vs all)
      //We will make already incorrectly sample due to the output class is unique.
      val sampled =  hp.typeOfModel match {
        // A row is a negative sample for class k when its true label is k and its single
        // prediction differs. The prediction is wrapped in a one-element array so both model types
        // share one shape.
        case "multiclass" =>
          if(samplesize==25){
            val ds = dataset
              .filter(col("label") === k)
              .select(
                col(idColName),
                col("prediction"),
                col("label")
              )
              .filter(col("label") =!= col("prediction"))
            import dataset.sparkSession.sqlContext.implicits._
            // take(25) returns the first matching rows, up to 25, not a random pick. The id column
            // must decode as Int for the tuple encoder.
            Some(
              ds.as[(Int,Double, Double)].rdd.take(25).map(e => (e._1,Array(e._2)))
            )
          } else {
            // Above 2500 rows, a 1% Bernoulli sample of the misclassified rows is collected, so
            // the count varies between runs and is not capped at 25.
            val ds = dataset
              .filter(col("label") === k)
              .select(
                col(idColName),
                col("prediction"),
                col("label")                )
              .filter(col("label") =!= col("prediction"))
              .sample(0.01)
            import dataset.sparkSession.sqlContext.implicits._
            Some(ds.as[(Int,Double, Double)].rdd.collect().map(e => (e._1,Array(e._2))))
          }

        // Here prediction is the array of model positions that fired (see
        // aggregateOneVsAllModels). A row is negative when its label is absent from that array:
        // label 1.0 with [0.0, 2.0] qualifies, with [1.0, 2.0] it does not, and with [] it always
        // does.
        case "oneVsAll" =>
          //This is an intermediate step. We need to collect all classes different that the one analyzed where a prediciton was made
          //as this is an unique multiclass output it is easy just to get as negative samples all the classes different that the one with and error for this class
          //In the case of One Vs All, the output is no longer unique.
          //We need to get all classes where the prediction is different that the one we are analyzing
          //and that this prediction is wrong.
          val justPossibleCases  = dataset.filter(col("label") === k)
            .select(
              col(idColName),
              col("prediction"),
              col("label"),
              checkIfNotIncluded(col("label"),col("prediction")).as("not_included")
            )

          // As in the multiclass case, the small-dataset path takes up to 25 rows without sampling.
          if(samplesize==25){
            // Small frames: the first missed rows, up to 25, keeping the full predicted array of
            // each.
            val ds =  justPossibleCases
              .filter(col("not_included"))
              .drop("not_included")
            import dataset.sparkSession.sqlContext.implicits._
            Some(
              ds.as[(Int,Array[Double], Double)].rdd.take(25).map(e => (e._1,e._2))
            )

          } else {
            // Large frames: a 1% sample of the missed rows, collected to the driver.
            val ds= justPossibleCases.filter(col("not_included"))
              .drop("not_included")
              .sample(0.01)
            import dataset.sparkSession.sqlContext.implicits._
            Some(
              ds.as[(Int,Array[Double], Double)].rdd.collect().map(e => (e._1,e._2))
            )
          }

        // Any other typeOfModel is logged and gives None, so the class is still recorded below,
        // with no samples and no ids.
        case _ =>
          logg.error(s"Option ${hp.typeOfModel} is LogisticRegressionHyperParametersSet.typeOfModel is not [multiclass,oneVsAll]")
          None
      }

      // c names class k: the mapping key whose value equals k, or "No prediction" if no key has
      // it. Without a mapping it is the number as text. If two names share a value, toMap keeps
      // the later one.
      val c = $(UseCaseMapping) match {
        case Some(dic) =>
          val reverseDict = dic.toList.map(e=>(e._2,e._1)).toMap
          reverseDict.getOrElse(k,"No prediction")
        case None =>
          k.toString
      }
      // Columns 2 to 4 of the class's statistics tuple are copied next to the samples, and ids
      // follow the same order as the rendered predictions.
      val nsbc: NegativeSampleByClass = sampled match {
        case Some(d) =>
          // Each row's predictions are rendered as text. With a mapping, names are joined by "-",
          // e.g. [0.0, 2.0] with a→0 and c→2 gives "a-c". Without one, numbers are joined by " -
          // ".
          val ss = $(UseCaseMapping) match {
            case Some(dic) =>
              val reverseDic = dic.toList.map(e=>(e._2,e._1)).toMap
              d.map(_._2.map(e => reverseDic.getOrElse(e,"No prediction")).mkString("-"))
            case None =>
              d.map(_._2.mkString(" - ")  )
          }

          NegativeSampleByClass(c,
            ss,
            modelStats.statsPerClass(k)._2,
            modelStats.statsPerClass(k)._3,
            modelStats.statsPerClass(k)._4,
            d.map(_._1).toList
          )
        // No sampling result: the class keeps its statistics with empty samples and ids.
        case None =>
          NegativeSampleByClass(c,
            Array.empty[String],
            modelStats.statsPerClass(k)._2,
            modelStats.statsPerClass(k)._3,
            modelStats.statsPerClass(k)._4,
            List.empty[Int]
          )
      }
      ngc = nsbc :: ngc
    }

    // Relabels each confusion-matrix cell ((actual, predicted), value) with names.
    val confusinMatrixToLabel = $(UseCaseMapping) match {
      case Some(dic) =>
        modelStats.confusionMatrixExtended.toList.map { e =>
          // The actual label must appear among the mapping values, or .head throws and stops the
          // run.
          val actcClass = dic.toList.filter(_._2 == e._1._1).head._1
          val classPredicted =
            // A predicted value missing from the mapping becomes "no prediction".
            if (dic.toList.filter(_._2 == e._1._2).isEmpty) "no prediction"
            else dic.toList.filter(_._2 == e._1._2).head._1
          ((actcClass, classPredicted), e._2)
        }.toList
      // Without a mapping both labels become numeric text, e.g. (1.0, 0.0) turns into ("1.0",
      // "0.0").
      case None =>
        modelStats.confusionMatrixExtended.map { e =>
          val actcClass      = e._1._1.toString
          val classPredicted = e._1._2.toString
          ((actcClass, classPredicted), e._2)
        }.toList
    }


    // Prepends this run's entry to the instance-wide list before the whole list is serialized.
    negativeSamples.all = negativeSamples.all.::(
      NegativeSample(
        hp.typeOfModel,
        ngc,
        confusinMatrixToLabel
      )
    )
    val json = Json.toJson(negativeSamples)
    // The JSON is pretty-printed into a local temporary file, which is handed to
    // WriteTxtFile.write with the target location and the AwsProfile param.
    val tmp  = File.newTemporaryFile()
    tmp.overwrite(Json.prettyPrint(json))

    hp.negativeSamplesLocation match {
      case Some(loc) =>
        WriteTxtFile.write(
          tmp.path.toString,
          loc,
          $(AwsProfile)
        )
        // Deletion runs inside Try, so a failure to remove the temp file is ignored instead of
        // failing training.
        util.Try(tmp.delete())
      case None =>
        logg.warn("Not location given where to save negative samples")

    }

  }

  //Get optimal model by criteria
  def optimalModel(models: List[LogisticRegressionHyperParametersSet]): Option[LogisticRegressionHyperParametersSet] = {
    //Comparison by weighted $f_{1} $
    if ($(OptimalModelCriteria)=="weighted"){
      // Keeps only sets that have a summary and picks the largest third field of the weighted
      // tuple. With no such set, maxBy throws. On a tie maxBy keeps the first match, which is the
      // most recently trained set, since callers prepend.
      val aux = models
        .filter(_.modelSumary.isDefined)
        .maxBy(_.modelSumary.get.weighted._3)
      // The choice and its hyperparameters, via toListStrings, go to statsInfo under the same key
      // whatever the criterion.
      statsInfo.elementsOfStats += (
        OneStat("logisticRegression:optimal",
          "optimalcriteria -> weighted" :: aux.toListStrings
        ))
      Some(aux)
      //Comparison by unweighted $ f_{1} $
    } else if ($(OptimalModelCriteria)=="unweighted") {
      // Same selection, ranked on the unweighted tuple.
      val aux = models
        .filter(_.modelSumary.isDefined)
        .maxBy(_.modelSumary.get.unweighted._3)
      statsInfo.elementsOfStats += (
        OneStat("logisticRegression:optimal",
          "optimalcriteria -> unweighted" :: aux.toListStrings
        ))
      Some(aux)
      //Comparison by both  $ f_{1} $ scores
    }  else  if ($(OptimalModelCriteria)=="all") {
      // Same selection, ranked on the all tuple.
      val aux = models
        .filter(_.modelSumary.isDefined)
        .maxBy(_.modelSumary.get.all._3)
      statsInfo.elementsOfStats += (
        OneStat("logisticRegression:optimal",
          "optimalcriteria -> all" :: aux.toListStrings
        ))
      Some(aux)
    } else  {
      // Unrecognised criterion: no set is chosen and no stat is recorded.
      None
    }
  }


  ///Train multiclass model with selected hyper parameters
  def trainMultiClassTrainOneModel(dataset: Dataset[_],hp: LogisticRegressionHyperParametersSet) ={
    // Balanced sets read split_balanced, others read split. During search, training uses split 0;
    // the final retrain uses splits 0 and 1. Split 1 is the validation split in trainMultiClass,
    // and split 2 is the test split below.
    val training = {
      if(hp.BalancedSampling) {
        if (finalModel) {
          logg.warn(s"Final model for multiclass. Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
          dataset.toDF().filter(col("split_balanced").isin(0, 1))
        } else {
          logg.warn(s"Not final Model  for multiclass Training with split 0 , Balance Sampling -> ${hp.BalancedSampling}")
          dataset.toDF().filter(col("split_balanced") === 0)
        }
      } else{
        if (finalModel) {
          logg.warn(s"Final model  for multiclass Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
          dataset.toDF().filter(col("split").isin(0, 1))
        } else  {
          logg.warn(s"Not Final model  for multiclass Training with split 0 , Balance Sampling -> ${hp.BalancedSampling}")
          dataset.toDF().filter(col("split") === 0)
        }
      }
    }
    // The threshold stays at the LogisticRegression default; only iterations, regParam and
    // elasticNetParam come from the set.
    val modelToTrain =
      new LogisticRegression()
        .setMaxIter($(NumOfIter))
        .setRegParam(hp.lambda)
        .setElasticNetParam(hp.elasticNet)
    // The counter feeds progress logs only; it is decremented before fitting, so the message
    // already counts this model as done.
    totalModelsToTrain = totalModelsToTrain - 1
    logg.warn(s"Number of models left $totalModelsToTrain")
    val trainedModel = modelToTrain.fit(training)

    // A test frame exists only in the final retrain, taken from split 2 of the same column family.
    val testData =  {
      if(hp.BalancedSampling) {
        if (finalModel) Some(dataset.toDF().filter(col("split_balanced") === 2))
        else None
      } else {
        if (finalModel) Some(dataset.toDF().filter(col("split") === 2))
        else None
      }
    }

    testData match {
      case Some(d) =>
        // The id column is kept so negative samples can name rows; the summary gets the frame
        // without it.
        val testDataFiltered = trainedModel.transform(d).select($(IdCol),"label", "prediction")
        val sumaryOvA   = SummaryClassificationOneClassPrediction2(testDataFiltered.drop($(IdCol)))
        // Writes negative samples for the final multiclass model; the call's result is not used.
        getNegativeSamples(testDataFiltered,sumaryOvA,hp)
      case None =>
    }
    trainedModel
  }

  //Train multi class and get optimal model
  def trainMultiClass(dataset: Dataset[_])  ={
    // Collects one scored set per grid point, penalty × elastic net × starting points, e.g. 2 × 3
    // × 1 gives 6 sets. Each fit runs under the current finalModel value.
    var allTrainedModelsHyperparameters = List.empty[LogisticRegressionHyperParametersSet]
    $(RangeForPenalty).foreach { chosenLambda =>
      $(RangeForElasicNet).foreach { chosenElasticNet =>
        $(RangeForStartingPoints).foreach { startingPoint =>
          $(BalanceSampling) match {
            case true =>
              // Multiclass sets carry no threshold. Their negative samples go to
              // TmpNegativeSamplesMulticlass, and only once finalModel makes
              // trainMultiClassTrainOneModel score split 2.
              val hypeParameters = LogisticRegressionHyperParametersSet(
                typeOfModel = "multiclass",
                BalancedSampling = true,
                BalanceSamplingType = "to be filled",
                lambda = chosenLambda,
                elasticNet = chosenElasticNet,
                numOfIter = $(NumOfIter),
                Threshold = None,
                //Negative samples
                negativeSamplesLocation = Some($(TmpNegativeSamplesMulticlass)),
                InitialWeights = None,
                modelSumary = None
              )

              val modelFitted = trainMultiClassTrainOneModel(dataset,hypeParameters)

              logg.warn(
                s"Models left $totalModelsToTrain . Running multiclass with  balance sampling -> ${hypeParameters.BalancedSampling} , final model -> $finalModel , lamba -> $chosenLambda, alphe -> $chosenElasticNet"
              )
              //Metrics
              val validation = dataset.toDF().filter(col("split_balanced")===1)
              // Validation reads split_balanced 1, which search-time training leaves out. Only
              // label and prediction are summarised, and f1_val becomes the score optimalModel
              // ranks.
              val validationStats = modelFitted.transform(validation).select("label", "prediction")
              hypeParameters.modelSumary = Some(SummaryClassificationOneClassPrediction2(validationStats).f1_val)

              allTrainedModelsHyperparameters = hypeParameters :: allTrainedModelsHyperparameters

            case false =>
              // Same flow as the balanced branch but on the global split column; this info call is
              // below the WARN level set on logg and does not print.
              logg.info("Not training with balance sampling required , TRINING WITH ORIGINAL DATASET")
              val hypeParameters = LogisticRegressionHyperParametersSet(
                typeOfModel = "multiclass",
                BalancedSampling = false,
                BalanceSamplingType = "to be filled",
                lambda = chosenLambda,
                elasticNet = chosenElasticNet,
                numOfIter = $(NumOfIter),
                Threshold = None,
                //Negative samples
                negativeSamplesLocation = Some($(TmpNegativeSamplesMulticlass)),
                InitialWeights = None,
                modelSumary = None
              )

              val modelFitted = trainMultiClassTrainOneModel(dataset,hypeParameters)

              logg.warn(
                s"Models left $totalModelsToTrain . Running multiclass with  balance sampling -> ${hypeParameters.BalancedSampling} , final model -> $finalModel , lamba -> $chosenLambda, alpha -> $chosenElasticNet"
              )
              //Metrics
              val validation = dataset.toDF().filter(col("split")===1)
              // Scores the search-time model on global split 1.
              val validationStats = modelFitted.transform(validation).select("label", "prediction")
              hypeParameters.modelSumary = Some(SummaryClassificationOneClassPrediction2(validationStats).f1_val)

              allTrainedModelsHyperparameters = hypeParameters :: allTrainedModelsHyperparameters
          }
        }
      }
    }
    // Returns the best hyperparameter set or None, not a trained model; a model has to be
    // retrained from it.
    optimalModel(allTrainedModelsHyperparameters)
  }

  //Aggregating one vs all models
  def  withCallPredicted(i : Double): UserDefinedFunction = udf((a: mutable.WrappedArray[Double], d: Double) => if ( d == 1.0 ) a :+ i else  a )

  /**
   * Runs each per-class model in list order over the same frame and gathers, per row, the list
   * positions of models that predicted 1.0 into an array that replaces prediction. With three
   * models where the first and third fire, prediction becomes [0.0, 2.0]; if none fire, it is
   * empty. Callers pass models in class order, so a position matches its class's rank.
   */
  def aggregateOneVsAllModels(validationData: Dataset[_], models: List[(String,LogisticRegressionModel)]) = {
    //To avoid issues with probabilities I will evaluate the samples of this batch sequentially.
    var output = validationData.toDF().withColumn("all_predicted", lit(Array.empty[Double])).drop("rawPrediction")
    // Each transform adds prediction, rawPrediction and probability; all three are dropped or
    // folded into all_predicted before the next model runs, so they cannot clash with its output
    // columns.
    for( ((clas_name,mod),idx) <- models.zipWithIndex  ) {
      output  = mod.transform(output).drop("rawPrediction").drop("probability")
      logg.warn(s"Running onevsall on validation data form $clas_name -- $idx")
      // withCallPredicted(idx) appends idx when this model's prediction is 1.0. The result sits
      // under a temporary name until prediction and the old array are dropped, then takes the old
      // name back.
      output  = output
        .select(col("*"), withCallPredicted(idx.toDouble)(
          col("all_predicted"),col("prediction")
        ).as("tmp_all_predicted"))
        .drop("prediction").drop("all_predicted")
        .withColumnRenamed("tmp_all_predicted","all_predicted")
      // show triggers a Spark job on every pass and prints up to 10 rows to stdout; the frame's
      // plan grows by one model per pass.
      output.select(col("all_predicted")).show(10,false)
    }

    // Renamed so the multi-prediction summary and getNegativeSamples find the array under
    // prediction.
    output.withColumnRenamed("all_predicted","prediction")
  }

  //This is a one only once run. The output will be the same for all models and all members of the grid
  //I get one sample for each of the classes to fit. This sample is from the validation set.

  private def getArtificialValidationOneVsAll(dataset: Dataset[_],splitNum: Int): DataFrame = {

    // Builds one frame of id, label and features from split splitNum, taking each class's own
    // balanced split when balance sampling is on.
    val idColName = $(IdCol)
    // Placeholder empty frame; the pass that starts the result replaces it outright, and every
    // later class is unioned onto the running result.
    val initialData = StructType(
      Seq(
        StructField(idColName,IntegerType,nullable = true),
        StructField("label",DoubleType,nullable = true),
        StructField("features", ArrayType(DoubleType,containsNull = true), nullable = false))
    )
    var output = dataset.sparkSession.sqlContext.createDataFrame(dataset.sparkSession.sparkContext.emptyRDD[Row], initialData)

    $(BalanceSampling) match {
      //For each class take the rows of its balanced split splitNum
      //and concatenate them together
      case true =>
        $(UseCaseMapping) match {
          case Some(dict) =>
            for( (n,i) <- dict.toList.sortBy(_._2) ){
              // i is the mapped value, not a position. The class mapped to 0 replaces the frame
              // and every other class is unioned, so with ascending values that start at 0 the
              // first class starts the result.
              if(i ==0 ){
                output = dataset
                  .toDF()
                  .filter(col(s"${n}_split_balanced")=== splitNum)
                  .select(
                    idColName,
                    "label",
                    "features"
                  )
                // count() runs a job just for this log line and gives the first class's row count.
                logg.warn(s"Class $n-> ${output.count()} ")
              } else {
                output = output
                  .union(
                    dataset
                      .toDF()
                      .filter(col(s"${n}_split_balanced")=== splitNum)
                      .select(
                        idColName,
                        "label",
                        "features"
                      )
                  )
                // Count after the union, i.e. the total rows gathered so far, not this class
                // alone.
                logg.warn(s"Class $n-> ${output.count()} ")
              }
            }
          // Without a mapping, the class_N columns are taken in dataset column order, and i is a
          // real position, so the first column found starts the frame.
          case None =>
            // The class columns of EncodingRootData without a mapping: class_0, class_1, ...
            val columnClassNames = dataset.columns.filter(_.matches("class_\\d+"))
            for( (n,i) <- columnClassNames.zipWithIndex ){
              if(i ==0 ){
                output = dataset
                  .toDF()
                  .filter(col(s"${n}_split_balanced")=== splitNum)
                  .select(
                    idColName,
                    "label",
                    "features"
                  )
                logg.warn(s"Class $n-> ${output.count()} ")
              } else {
                output = output
                  .union(
                    dataset
                      .toDF()
                      .filter(col(s"${n}_split_balanced")=== splitNum)
                      .select(
                        idColName,
                        "label",
                        "features"
                      )
                  )
                logg.warn(s"Class $n-> ${output.count()} ")
              }
            }
        }
        // A row picked for several classes appears once per class here; callers apply distinct()
        // to collapse identical rows.
        output
      // Without balance sampling there are no balanced splits: the rows of the global split are taken.
      case false => dataset.toDF().filter(col("split") === splitNum).select(idColName, "label", "features")
    }
  }
  //Train one model per class for one vs all
  def trainOneVersusAllTrainOneModel(dataset: Dataset[_],hp: LogisticRegressionHyperParametersSet) = {
    // Trains one binary model per class with the set's settings and returns the models in class
    // order. In the final retrain it also scores them together on split 2 and writes negative
    // samples.
    val idColName = $(IdCol)
    // Models are prepended, then reversed on return, so the result follows class order, which
    // aggregateOneVsAllModels turns into prediction positions.
    var modelsForClass = List.empty[(String,LogisticRegressionModel)]
    val preparingForOvA =dataset.toDF()

    $(UseCaseMapping) match {

      //We have clear what classes we want to use
      case Some(dict) =>
        // Classes in ascending mapped value. Each name is also the column holding that class's
        // binary target and the prefix of its balanced split column.
        val classesToDo = dict.toList.sortBy(_._2).map(_._1)
        for( n <- classesToDo  ){
          val training ={
            hp.BalancedSampling match {
              // With balance sampling, both phases train on the class's own balanced split 0.
              // Split 1 of those columns feeds the artificial validation set and split 2 the final
              // check.
              case true =>
                //Split balanced 1 is the artificial validation set for One Vs All

                if(finalModel) {
                  logg.warn(s"Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  preparingForOvA.filter(col(s"${n}_split_balanced").isin(0))
                }
                else {
                  logg.warn(s"Not Final model OneVsAll. Training with split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  preparingForOvA.filter(col(s"${n}_split_balanced") === 0)
                }

              // Without balancing: global split 0 during search, splits 0 and 1 in the final
              // retrain.
              case false=>
                if(finalModel) {
                  logg.warn(s"Final model OneVsAll. Training with split 0 and 1 , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  preparingForOvA.filter(col("split").isin(0, 1))
                }
                else {
                  logg.warn(s"Not Final model OneVsAll. Training with split 0   , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  preparingForOvA.filter(col("split") === 0)
                }

            }
          }
          // Both counts are Spark jobs run only for the log line; the second counts rows whose
          // class column equals 1.
          val numOfRecords        = training.count()
          val numOfRecordsClass1  = training.filter(col(n)===1).count()

          logg.warn(
            s"Running One vs all for $n : lambda -> ${hp.lambda}, alpha-> ${hp.elasticNet}, threshold -> ${hp.Threshold}, training_records -> $numOfRecords , % of class 1 -> $numOfRecordsClass1"
          )

          // With no threshold in the set, 0.5 is used.
          val thrs = hp.Threshold match {
            case Some(v) => v
            case None    => 0.5
          }

          val modelToTrain =
            new LogisticRegression()
              .setThreshold(thrs)
              .setMaxIter($(NumOfIter))
              .setRegParam(hp.lambda)
              .setElasticNetParam(hp.elasticNet)

          // The shared label column is dropped and the class column renamed to label, so the model
          // learns class n against all other rows.
          val trainingToOnevsAll  = training.drop("label").withColumnRenamed(n,"label")
          //Initial Weights needs to be defined
          val modelFitted         = modelToTrain.fit(trainingToOnevsAll)
          // The flattened coefficient matrix is printed to stdout, not logged.
          val coeff               = modelFitted.coefficientMatrix.toArray
          println(s"Logistic Regression Coefficients ${coeff.mkString(", ")}")
          modelsForClass = (n,modelFitted)::modelsForClass

          // After the last class, in the final retrain only, all models so far are scored on split
          // 2 rows through aggregateOneVsAllModels, and their negative samples are written.
          if(n==classesToDo.last & finalModel){
            val getArtificialValidationSamplesOneVSAll= getArtificialValidationOneVsAll(dataset,2).distinct()
            val aggregatedOneVersusAll  = aggregateOneVsAllModels(
              validationData  = getArtificialValidationSamplesOneVSAll,
              models          = modelsForClass.reverse
            ).select(idColName, "label", "prediction")
            val sumaryOvA   = SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop(idColName))
            getNegativeSamples(aggregatedOneVersusAll,sumaryOvA,hp)

          }

        }
      case None =>

        // Without a mapping, columns named class_N are the targets, sorted by numeric N, so
        // class_10 comes after class_2, whereas text order would put it first.
        val columnClassNames = dataset.columns.filter(_.matches("class_\\d+")).map(e=>(e,e.split("_")(1).toDouble)).sortBy(_._2)
        for( n <- columnClassNames.map(_._1)  ){

          val training ={
            hp.BalancedSampling match {
              case true =>

                if(finalModel) {
                  logg.warn(s"Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  dataset.toDF().filter(col(s"${n}_split_balanced").isin(0))
                }
                else {
                  logg.warn(s"No Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  dataset.toDF().filter(col(s"${n}_split_balanced")===0)
                }

              case false=>
                if(finalModel) {
                  logg.warn(s"Final model OneVsAll. Training with  split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  dataset.toDF()
                    .filter(col("split").isin(0,1))
                }
                else   {
                  logg.warn(s"No Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> $finalModel ")
                  dataset.toDF()
                    .filter(col("split")===0)
                }

            }
          }

          val numOfRecords       = training.count()
          val numOfRecordsClass1 = training.filter(col(n)===1).count()

          logg.warn(
            s"Running One vs all for $n : lambda -> ${hp.lambda}, alpha-> ${hp.elasticNet}, threshold -> ${hp.Threshold}, training_records -> $numOfRecords , % of class 1 -> $numOfRecordsClass1"
          )

          val thrs = hp.Threshold match {
            case Some(v) => v
            case None    => 0.5
          }

          val modelToTrain =
            new LogisticRegression()
              .setThreshold(thrs)
              .setMaxIter($(NumOfIter))
              .setRegParam(hp.lambda)
              .setElasticNetParam(hp.elasticNet)

          // In this branch each fitted per-class model also lowers the progress counter.
          totalModelsToTrain = totalModelsToTrain - 1
          logg.warn(s"Number of models left $totalModelsToTrain")
          //Initial Weights needs to be defined
          val modelFitted= modelToTrain.fit(
            training.drop("label").withColumnRenamed(n,"label")
          )

          val coeff = modelFitted.coefficientMatrix.toArray
          println(s"Logistic Regression Coefficients ${coeff.mkString(", ")}")
          modelsForClass = (n,modelFitted)::modelsForClass

          // Same final-pass scoring, triggered after the last class_N column.
          if(n==columnClassNames.last._1 & finalModel){
            val getArtificialValidationSamplesOneVSAll= getArtificialValidationOneVsAll(dataset,2).distinct()
            val aggregatedOneVersusAll  = aggregateOneVsAllModels(
              validationData  = getArtificialValidationSamplesOneVSAll,
              models          = modelsForClass.reverse
            ).select(idColName, "label", "prediction")

            val sumaryOvA   = SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop(idColName))
            getNegativeSamples(aggregatedOneVersusAll,sumaryOvA,hp)
          }
        }
    }

    // Reversed back into class order.
    modelsForClass.reverse

  }


  //Train one vs all and get optimal model
  def trainOneVersusAll(dataset: Dataset[_]) ={

    val idColName = $(IdCol)
    //Iterating through grid of hyperparameters
    logg.warn("Creating artificial validation Set ")
    // Built once from split 1 and reused at every grid point; only the balanced branch reads it.
    val getArtificialValidationSet = getArtificialValidationOneVsAll(dataset,1).distinct()

    // Grid of penalty × elastic net × threshold × starting points, each point fitting one model
    // per class; e.g. 2 × 2 × 3 × 1 points with 4 classes fit 48 models.
    var allTrainedModelsHyperparameters = List.empty[LogisticRegressionHyperParametersSet]
    $(RangeForPenalty).foreach { chosenLambda =>
      $(RangeForElasicNet).foreach { chosenElasticNet =>
        $(RangeForThreshold).foreach { chosenThreshold =>
          $(RangeForStartingPoints).foreach { startingPoint =>
            val modelsForClass = List.empty[(String,LogisticRegressionModel)]
            $(BalanceSampling) match {
              case true =>
                // One-vs-all sets carry the chosen threshold and send negative samples to
                // TmpNegativeSamplesOneVsAll.
                val hypeParameters = LogisticRegressionHyperParametersSet(
                  typeOfModel              = "oneVsAll",
                  BalancedSampling         = true,
                  BalanceSamplingType      = "to be filled",
                  lambda                   = chosenLambda,
                  elasticNet               = chosenElasticNet,
                  numOfIter                = $(NumOfIter),
                  Threshold                = Some(chosenThreshold),
                  //Add temporal path for negative samples
                  negativeSamplesLocation  = Some($(TmpNegativeSamplesOneVsAll)),
                  InitialWeights           = None,
                  modelSumary              = None
                )

                //Aggregate the one vs all models trained for each class
                val aggregatedOneVersusAll = aggregateOneVsAllModels(
                  validationData  = getArtificialValidationSet,
                  models          = trainOneVersusAllTrainOneModel(dataset,hypeParameters)
                ).select("label", "prediction")

                // The multi-prediction summary compares label with the array of firing model
                // positions; its f1_val is the score optimalModel ranks.
                hypeParameters.modelSumary = Some(SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop(idColName)).f1_val)
                allTrainedModelsHyperparameters = hypeParameters::allTrainedModelsHyperparameters

              case false =>
                // Without balancing, validation is the rows with global split 1, not the
                // artificial set.
                logg.warn("Not training with balance sampling required , TRINING WITH ORIGINAL DATASET")
                val hypeParameters = LogisticRegressionHyperParametersSet(
                  typeOfModel              = "oneVsAll",
                  BalancedSampling         = false,
                  BalanceSamplingType      = "to be filled",
                  lambda                   = chosenLambda,
                  elasticNet               = chosenElasticNet,
                  numOfIter                = $(NumOfIter),
                  Threshold                = Some(chosenThreshold),
                  //Add temporal path for negative samples
                  negativeSamplesLocation  = Some($(TmpNegativeSamplesOneVsAll)),
                  InitialWeights           = None,
                  modelSumary              = None
                )

                //Aggregate the one vs all models trained for each class
                val aggregatedOneVersusAll = aggregateOneVsAllModels(
                  validationData  = dataset.toDF().filter(col("split")===1),
                  models          = trainOneVersusAllTrainOneModel(dataset,hypeParameters)
                ).select(idColName,  "label", "prediction")

                hypeParameters.modelSumary = Some(SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop(idColName)).f1_val)
                allTrainedModelsHyperparameters = hypeParameters::allTrainedModelsHyperparameters
            }
          }

        }
      }
    }

    // Returns the best one-vs-all set or None.
    optimalModel(allTrainedModelsHyperparameters)

  }

  //Pipeline transformation
  def arrayToVector: UserDefinedFunction = udf((a: mutable.WrappedArray[Double]) => new DenseVector(a.toArray) )

  /**
   * Runs the search, then the final retrain, then saves. Each call appends to statsInfo and
   * negativeSamples and resets finalModel, so a second fit on the same instance mixes both runs'
   * entries.
   */
  override def fit(dataset: Dataset[_]):TypeformLogisticRegressionModel = {

    {
      // the classes of UseCaseMapping, else the class_N columns
      val numberOfClasses = $(UseCaseMapping).fold(dataset.columns.count(_.matches("class_\\d+")))(_.size)
      // Progress count only: 2 penalties × 2 elastic nets × 1 threshold × 3 classes × 2 + 2 × 2 =
      // 28 with balancing, or 12 + 4 = 16 without. RangeForStartingPoints is left out.
      if ($(BalanceSampling)) {
          totalModelsToTrain =
            //One Vs All
            $(RangeForPenalty).length * $(RangeForElasicNet).length * $(RangeForThreshold).length * numberOfClasses * 2 +
              //MultiClass Models
              $(RangeForPenalty).length * $(RangeForElasicNet).length
      }
      else {
          totalModelsToTrain = $(RangeForPenalty).length * $(RangeForElasicNet).length * $(RangeForThreshold).length * numberOfClasses +
            $(RangeForPenalty).length * $(RangeForElasicNet).length
        }
    }

    println(s"Number of models to Train $totalModelsToTrain")
    //Transform double[] features column to vector type column
    val toVectDataSet = {
      // With no features column, or one whose type string names spark.ml.linalg.Vector, the frame
      // is kept as is. Otherwise features is taken as an array of doubles and rebuilt as a
      // DenseVector under the same name.
      if (!dataset.dtypes.exists(_._1 == "features")){
        dataset.toDF()
      } else if (dataset.dtypes.toMap.apply("features").contains("spark.ml.linalg.Vector")){
        dataset.toDF()
      } else {
        dataset
          .withColumn("featuresToVec",arrayToVector(col("features")))
          .drop("features")
          .withColumnRenamed("featuresToVec","features")
      }
    }
    // Search phase: trainers use split 0, or the class's balanced split 0, and skip split-2
    // scoring.
    finalModel =false
    // With multiclassModel None, the branch taken below depends only on whether trainOneVersusAll
    // returned a set.
    val multiclassModel : Option[LogisticRegressionHyperParametersSet] = None
    val oneVsallModel    = trainOneVersusAll(toVectDataSet)

    // Final phase: the retrain calls below widen training where their split logic allows, score
    // split 2 and write negative samples.
    finalModel =true

    (multiclassModel, oneVsallModel) match {
      // Records both chosen sets in statsInfo, then retrains each.
      case (Some(multi),Some(one)) =>
        logg.warn("Logistic Regression model MultiClass and OneVsAll trained")
        //Stats
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:model", List(multi.typeOfModel)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:Balanaced Sampling", List(multi.BalancedSampling.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:elasticN Net", List(multi.elasticNet.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:initial weights", List(multi.InitialWeights.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:lambda", List(multi.lambda.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:max  iterations", List(multi.numOfIter.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:Threshold", List(multi.Threshold.toString)
          )
        )

        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:model", List(multi.typeOfModel)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:Balanaced Sampling", List(one.BalancedSampling.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:elasticN Net", List(one.elasticNet.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:initial weights", List(one.InitialWeights.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:lambda", List(one.lambda.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:max  iterations", List(one.numOfIter.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:Threshold", List(one.Threshold.toString)
          )
        )

        // Retrains both chosen sets with finalModel true; save writes the model to TmpModels using
        // the AWS profile before it is returned.
        val m = new TypeformLogisticRegressionModel(
          uid = this.uid,
          oneVsAllModels= Some(trainOneVersusAllTrainOneModel(toVectDataSet,one)),
          multiclassModel= Some(trainMultiClassTrainOneModel(toVectDataSet,multi))
        )
        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))
        m
      // One-vs-all only: records the chosen settings, retrains the per-class models in class order
      // and saves the result.
      case (None, Some(one))=>
        logg.warn("Logistic Regression  OneVsAll trained")

        statsInfo.elementsOfStats += (
          OneStat(
            s"ne vs all:model", List(one.typeOfModel)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:Balanaced Sampling", List(one.BalancedSampling.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:elasticN Net", List(one.elasticNet.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:initial weights", List(one.InitialWeights.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:lambda", List(one.lambda.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:max  iterations", List(one.numOfIter.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"one vs all:Threshold", List(one.Threshold.toString)
          )
        )

        val m = new TypeformLogisticRegressionModel(
          uid = this.uid,
          oneVsAllModels= Some(trainOneVersusAllTrainOneModel(toVectDataSet,one)),
          multiclassModel= None
        )
        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))
        m
      // Multiclass only: records the settings, retrains one multiclass model and saves.
      case (Some(multi),None)=>
        logg.warn("Logistic Regression  Multiclass trained")

        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:model", List(multi.typeOfModel)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:Balanaced Sampling", List(multi.BalancedSampling.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:elasticN Net", List(multi.elasticNet.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:initial weights", List(multi.InitialWeights.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:lambda", List(multi.lambda.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:max  iterations", List(multi.numOfIter.toString)
          )
        )
        statsInfo.elementsOfStats += (
          OneStat(
            s"MultiClass:Threshold", List(multi.Threshold.toString)
          )
        )

        val m = new TypeformLogisticRegressionModel(
          uid = this.uid,
          oneVsAllModels= None,
          multiclassModel= Some(trainMultiClassTrainOneModel(toVectDataSet,multi))
        )
        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))
        m
      // Reached when optimalModel returns None, i.e. an unrecognised criterion; an empty grid
      // makes maxBy throw before this point. An empty model is still saved and returned.
      case (None,None) => {
        logg.error("NO MODEL TRAINED")
        val m = new TypeformLogisticRegressionModel(
          uid = this.uid,
          oneVsAllModels= None,
          multiclassModel= None
        )
        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))
        m
      }
    }

  }

}
