/*
 * Searches a grid of random forest settings for the best per-class one-vs-all classifier, scores
 * each setting by F1 on a validation split, retrains the chosen setting and saves the resulting
 * TypeformRandomForestModel. The fit method drives the flow: it converts features to vectors, runs
 * trainOneVersusAll with finalModel false, then sets finalModel true and retrains the winner. Both
 * the one-vs-all and multiclass trainers read finalModel to choose their training split, and only
 * in the final pass do they score split 2 and call getNegativeSamples. getNegativeSamples uploads
 * a JSON file of misclassified ids each time it runs. Instance state (finalModel,
 * totalModelsToTrain, statsInfo, negativeSamples) carries across calls, so each instance keeps the
 * results of every fit run on it.
 */
package com.valnelin.spark.ml.treeboosting

import com.valnelin.spark.model.utils.{OneStat, Stats, WriteTxtFile}
import com.valnelin.spark.ml.utils._
import com.valnelin.spark.ml.utils.NegativeSamplesConverter._
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml._
import org.apache.spark.ml.classification.{RandomForestClassificationModel, RandomForestClassifier}
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, DoubleType, IntegerType, StructField, StructType}
import better.files._
import play.api.libs.json.Json
import scala.collection.mutable.WrappedArray
import scala.util.{Random, Try}

/**
 * Spark Estimator whose fit returns the model built from the best hyperparameter set; the mutable
 * vars below are written during fit and can be read afterwards.
 */
class TypeformRandomForestClassification(override val uid: String) extends Estimator[TypeformRandomForestModel] with RandomForestParams with TypeformModelsTraining {
  /**
   * Transient and lazy, so the logger is not serialized and is re-created on first use after
   * deserialization.
   */
  @transient lazy val logg = Logger.getLogger(getClass.getName)

  // Progress is reported through warn calls, so WARN keeps those messages visible.
  logg.setLevel(Level.WARN)

  /**
   * Switches every trainer between the search pass and the final pass; fit must set it before each
   * pass because the trainers read it instead of taking it as an argument.
   */
  private var finalModel = false

  var statsTest = new Stats[Double]()
  /**
   * Receives the optimal-model choice from optimalModel and the winning hyperparameters from fit.
   */
  var statsInfo = new Stats[String]()
  /**
   * Grows with each getNegativeSamples call, and the whole accumulated value is written out each
   * time.
   */
  var negativeSamples=NegativeSamples()
  /**
   * Countdown used only in log messages; fit sets it, and each trained model decrements it.
   */
  var totalModelsToTrain=0

  /**
   * Bound to the Stats object at construction; if statsInfo were reassigned, this val would keep
   * the old object.
   */
  val getStatsInfo:Stats[String] = this.statsInfo
  val getStatsTest = this.statsTest

  setDefault(IterarionsToCheckpoint,20)
  // Goes through the setter rather than setDefault, so balance sampling counts as explicitly set
  // and a warning is logged when the instance is built.
  setBalanceSampling(true)
  setDefault(RangeForThreshold,RangeObject(0.5,0.5,0.0))
  setDefault(OptimalModelCriteria,"weighted")


  /**
   * Auxiliary constructor that gives the instance a random uid with the prefix shown.
   */
  def this() = this(Identifiable.randomUID("TypeformLogisticRegression"))

  /**
   * Returns the input unchanged, so no columns are checked before fit runs.
   */
  override def transformSchema(schema: StructType): StructType = schema

  override def copy(extra: ParamMap): Estimator[TypeformRandomForestModel] = defaultCopy(extra)

  /**
   * Each setter logs the param doc and new value at warn level, then sets it and returns this for
   * chaining.
   */
  def setAwsProfile(value: String): this.type = {logg.warn(s"Setting the properties ${AwsProfile.doc} mapping param to ${value}") ; set(AwsProfile, value)}

  def setTmpModels(value: String): this.type = {logg.warn(s"Setting the properties ${TmpModels.doc} mapping param to ${value}") ; set(TmpModels, value)}

  def setTmpNegativeSamplesOneVsAll(value: String): this.type = {logg.warn(s"Setting the properties ${TmpNegativeSamplesOneVsAll.doc} mapping param to ${value}") ; set(TmpNegativeSamplesOneVsAll, value)}

  def setTmpNegativeSamplesMulticlass(value: String): this.type = {logg.warn(s"Setting the properties ${TmpNegativeSamplesMulticlass.doc} mapping param to ${value}") ; set(TmpNegativeSamplesMulticlass, value)}

  def setIdCol(value: String): this.type   = { logg.warn(s"Setting the properties ${IdCol.doc} mapping param to ${value}") ;set(IdCol, value)}

  def setRangeForNumTrees(value: List[Int]): this.type   = { logg.warn(s"Setting the properties ${RangeForNumTrees.doc} mapping param to ${value}") ;set(RangeForNumTrees, value)}

  def setRangeForMaxDepth(value: List[Int]): this.type   = { logg.warn(s"Setting the properties ${RangeForMaxDepth.doc} mapping param to ${value}") ;set(RangeForMaxDepth, value)}

  def setImpurityType(value: List[String]): this.type   = { logg.warn(s"Setting the properties ${ImpurityType.doc} mapping param to ${value}") ;set(ImpurityType, value)}

  def setUseCaseMapping(value: Option[Map[String,Double]]): this.type   = { logg.warn(s"Setting the properties ${UseCaseMapping.doc} mapping param to ${value}") ;set(UseCaseMapping, value)}

  def setBalanceSampling(value: Boolean): this.type   = { logg.warn(s"Setting the properties ${BalanceSampling.doc} mapping param to ${value}") ;set(BalanceSampling, value)}

  /**
   * Any value outside the three criteria fails the assertion before the param is set, which is why
   * optimalModel's fallback case is normally not reached.
   */
  def setOptimalModelCriteria(value: String): this.type   = { assert(List("all","unweighted","weighted").indexOf(value)>=0,s"Expected [all,unweighted,weighted] given ${value}")
  logg.warn(s"Setting the properties ${BalanceSampling.doc} mapping param to ${value}") ;set(OptimalModelCriteria, value)}

  def setRangeForStartingPoints(value: List[Long]): this.type   = { logg.warn(s"Setting the properties ${RangeForStartingPoints.doc} mapping param to ${value}") ;set(RangeForStartingPoints, value)}

  def setIterarionsToCheckpoint(value: Int): this.type   = { logg.warn(s"Setting the properties ${IterarionsToCheckpoint.doc} mapping param to ${value}") ;set(IterarionsToCheckpoint, value)}

  /**
   * Each value becomes one grid point in trainOneVersusAll, so a list of three thresholds triples
   * the number of one-vs-all fits.
   */
  def setRangeForThreshold(value: List[Double]): this.type   = { logg.warn(s"Setting the properties ${RangeForThreshold.doc} mapping param to ${value}") ;set(RangeForThreshold, value)}

  // true when the label is not among the predicted classes
  private val checkIfNotIncluded = udf( ( a:Double,b: WrappedArray[Double]) => {
    b.indexOf(a)<0
  })


  /**
   * Runs after a final-pass model has scored split 2. For each class it gathers ids of
   * misclassified rows and labels them through the reversed UseCaseMapping. It also builds a named
   * confusion matrix, adds the result to negativeSamples and uploads the full JSON to
   * hp.negativeSamplesLocation.
   */
  private def getNegativeSamples[T](dataset: Dataset[_],modelStats:SummaryClassification,hp:RandomForestHyperParametersSet)={
    import dataset.sparkSession.sqlContext.implicits._

    var ngc = List.empty[NegativeSampleByClass]
    val idColName = $(IdCol)

    // Triggers a Spark count job over the scored dataset.
    val sizeFull=dataset.count()
    // The result equals 25 exactly when 1% of the rows is at most 25. For example, 1,000 rows
    // gives max(25, 10) = 25 and the take path, while 10,000 rows gives 100 and the sampling path.
    val samplesize = math.max(25,sizeFull * 0.01) // getting at least 25 negative samples

    val useCase = $(UseCaseMapping)

    // Keys are label values; statsPerClass is also indexed again by the same key below.
    for((k,v)<-modelStats.statsPerClass){

      val sampled = hp.typeOfModel match {
        case "multiclass" =>
          // Keeps only rows of class k whose single predicted value differs from the label.
          val filtered=dataset.filter(col("label") === k).select(col(idColName),col("prediction"),col("label")).filter(col("label")=!=col("prediction"))
          if(samplesize==25)
            // take returns the first 25 rows in partition order, not a random draw, and each
            // prediction is wrapped in a one-element array to match the one-vs-all shape.
            Some(filtered.as[(Int,Double,Double)].rdd.take(25).map(e=>(e._1,Array(e._2))))
          else
            // Unseeded 1% sample without replacement of this class's misclassified rows, so the
            // ids change between runs; the sample is collected to the driver.
            Some(filtered.sample(0.01).as[(Int,Double,Double)].rdd.collect().map(e=>(e._1,Array(e._2))))
        case "oneVsAll" =>

          // In one-vs-all, prediction is the array of class indices built by
          // aggregateOneVsAllModels. The not_included column marks rows whose label is not in that
          // array, which includes rows with an empty array.
          val justPossibleCases=dataset.filter(col("label") === k).select(col(idColName),col("prediction"),col("label"),checkIfNotIncluded(col("label"),col("prediction")).as("not_included"))

          // As in the multiclass case, the small-dataset path takes up to 25 rows without sampling.
          if(samplesize==25)
            // The tuple cast requires the id column to hold integers and the prediction column to
            // hold an array of doubles.
            Some(justPossibleCases.filter(col("not_included")).drop("not_included").as[(Int,Array[Double],Double)].rdd.take(25).map(e=>(e._1,e._2)))
          else
            Some(justPossibleCases.filter(col("not_included")).drop("not_included").sample(0.01).as[(Int,Array[Double],Double)].rdd.collect().map(e=>(e._1,e._2)))
        // For any other model type the class still gets an entry, with no samples and no ids.
        case _ => {
          logg.error(s"Option ${hp.typeOfModel}  is not [multiclass,oneVsAll]" )
          None
        }
      }

      // Reverses the mapping from name to value into value to name; a label with no name becomes
      // "No prediction", and if two names share a value, toMap keeps the later one.
      val c= useCase match {
        case Some(dic) =>
          dic.toList.map(e=>e.swap).toMap.getOrElse(k,"No prediction")
        case None => k.toString
      }

      // The tuple's second to fourth fields are copied into the entry as they are.
      val st = modelStats.statsPerClass(k)

      val nsbc = sampled match {
        case Some(d) =>
          val ss = useCase match {
            case Some(dic) =>
              val reverseDic=dic.toList.map(e=>e.swap).toMap
              // Each sample's predicted indices become names joined with "-", so a prediction of
              // [0.0, 2.0] lists the names of values 0 and 2.
              d.map(e=>e._2.map(ee=>reverseDic.getOrElse(ee,"No prediction")).mkString("-"))

            case None =>
              // Without a mapping the raw predicted values are joined with " - ".
              d.map(e=>e._2.mkString(" - "))
          }
          NegativeSampleByClass(c, ss, st._2, st._3,  st._4, d.map(_._1).toList)
        case None => NegativeSampleByClass(c, Array(), st._2, st._3,  st._4, List.empty[Int])
      }
      // Prepending puts the entries in reverse order of statsPerClass iteration.
      ngc=nsbc::ngc

    }

    // Converts each ((actual, predicted), count) key to names. head is taken for the actual label
    // without a check, so an actual value with no name in the mapping throws; an unnamed predicted
    // value becomes "no prediction".
    val confusinMatrixToLabel =  useCase match {
      case Some(dic) =>
        modelStats.confusionMatrixExtended.toList.map{e=>
          val actcClass= dic.toList.filter(p=>p._2==e._1._1).head._1
          val classPredicted = if(dic.toList.filter(p=>p._2==e._1._2).isEmpty) "no prediction" else dic.toList.filter(p=>p._2==e._1._2).head._1
          ((actcClass,classPredicted),e._2)
        }.toList
      // Without a mapping both class values are rendered with toString.
      case None => modelStats.confusionMatrixExtended.map(e=>((e._1._1.toString,e._1._2.toString),e._2)).toList
    }

    val sample= NegativeSample(hp.typeOfModel,ngc,confusinMatrixToLabel)

    // Prepending keeps every earlier result, so each upload contains all negative samples produced
    // by this instance so far.
    negativeSamples.all = sample::negativeSamples.all

    val json = Json.toJson(negativeSamples)

    // The JSON is staged in a local temporary file because WriteTxtFile.write takes a source path.
    val tmp = File.newTemporaryFile()
    tmp.overwrite(Json.prettyPrint(json))

    hp.negativeSamplesLocation match {
      case Some(loc) =>
        // Upload uses the configured AWS profile; the delete is wrapped in Try so a failed cleanup
        // does not stop the upload result.
        WriteTxtFile.write(tmp.path.toString,loc,$(AwsProfile))
        Try(tmp.delete())
      case None => logg.warn("Not location given where to save negative samples")
    }
  }

  /**
   * Keeps the sets that have a validation summary and picks the one with the largest third field
   * of the chosen summary tuple. maxBy throws on an empty list. On ties it returns the first in
   * list order, which is the last trained because the callers prepend.
   */
  def optimalModel(models:List[RandomForestHyperParametersSet]): Option[RandomForestHyperParametersSet] = {

    $(OptimalModelCriteria) match {
      case "weighted" =>
        val aux= models.filter(_.modelSumary.isDefined).maxBy(_.modelSumary.get.weighted._3)
        statsInfo.elementsOfStats += new OneStat("randomForest:optimal", "optimalcriteria -> weighted" :: aux.toListStrings)
        Some(aux)
      case "unweighted" =>
        val aux= models.filter(_.modelSumary.isDefined).maxBy(_.modelSumary.get.unweighted._3)
        statsInfo.elementsOfStats += new OneStat("randomForest:optimal", "optimalcriteria -> unweighted" :: aux.toListStrings)
        Some(aux)
      case "all" =>
        val aux= models.filter(_.modelSumary.isDefined).maxBy(_.modelSumary.get.all._3)
        statsInfo.elementsOfStats += new OneStat("randomForest:optimal", "optimalcriteria -> all" :: aux.toListStrings)
        Some(aux)
      case _ => None
    }

  }

  /**
   * Fits one multiclass forest with the given settings. In the final pass it also scores split 2
   * and records negative samples; in either pass it returns the fitted model.
   */
  def trainMultiClassTrainOneModel(dataset: Dataset[_],hp:RandomForestHyperParametersSet)={

    // Chooses training rows by balance flag and pass: split_balanced or split, using 0 for the
    // search and 0 and 1 for the final pass.
    val training = hp.BalancedSampling match {
      case true if finalModel =>
        logg.warn(s"Final model for multiclass. Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF.filter(col("split_balanced").isin(0,1))
      case true if !finalModel=>
        logg.warn(s"No Final model for multiclass. Training with split 0 , Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF.filter(col("split_balanced")===0)
      case false if finalModel =>
        logg.warn(s"Final model for multiclass. Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF.filter(col("split").isin(0,1))
      case false if !finalModel =>
        logg.warn(s"No Final model for multiclass. Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF.filter(col("split")===0)
    }

    // Spark needs one threshold per class, so the count comes from the mapping size or from a
    // distinct-label job. A threshold of 0.7 with four classes gives Array(0.7, 0.7, 0.7, 0.7);
    // equal values leave the argmax of probability divided by threshold unchanged.
    val arrayThresholds = (hp.Threshold,$(UseCaseMapping)) match {
      case (Some(n),Some(dic)) =>  Array.fill[Double](dic.size)(n)
      case (Some(n),None) => Array.fill[Double](training.select(col("label")).distinct().collect().length)(n)
      case (None,Some(dic)) => Array.fill[Double](dic.size)(0.5)
      case (None,None) =>  Array.fill[Double](training.select(col("label")).distinct().collect().length)(0.5)
    }

    val modelToTrain = new RandomForestClassifier()
      .setImpurity(hp.impurity)
      .setMaxDepth(hp.maxDepth)
      .setNumTrees(hp.numTrees)
      .setSeed(hp.seed)
      .setCheckpointInterval($(IterarionsToCheckpoint))
      .setThresholds(arrayThresholds)

    // size on an Option is 1 when a mapping is set and 0 otherwise, so the countdown drops by one
    // or stays the same.
    totalModelsToTrain=totalModelsToTrain-$(UseCaseMapping).size
    logg.warn(s"Number of models left ${totalModelsToTrain}")

    val trainedModel= modelToTrain.fit(training)

    finalModel match {
      case true =>
        // Split 2 is held out from both passes and used only here, as the test set.
        val d = if (hp.BalancedSampling) dataset.toDF.filter(col("split_balanced") === 2) else dataset.toDF.filter(col("split") === 2)
        val testDataFiltered=trainedModel.transform(d).select($(IdCol),"label","prediction")
        // The id column is dropped for the summary but kept in testDataFiltered so negative
        // samples can report ids.
        val sumaryOvA=SummaryClassificationOneClassPrediction2(testDataFiltered.drop($(IdCol)))
        getNegativeSamples(testDataFiltered,sumaryOvA,hp)
      case false => None

    }

    trainedModel
  }

  /**
   * Grid search over tree count, depth, impurity and starting points, scoring each multiclass fit
   * on split 1 and returning the optimalModel choice.
   */
  def trainMultiClass(dataset: Dataset[_])  = {
    var allTrainedModelsHyperparameters = List.empty[RandomForestHyperParametersSet]
    for (numOfTrees <- $(RangeForNumTrees)) {
      for (treeDepth <- $(RangeForMaxDepth)) {
        for (impurity <- $(ImpurityType)) {
            // The length of RangeForStartingPoints sets how many times each combination is
            // repeated, each time with a fresh Random.nextLong seed.
            for (startingPoint <- $(RangeForStartingPoints)) {

              val balanced=$(BalanceSampling) match {
                case true => true
                case false =>
                  logg.warn("Not training with balance sampling required, , TRINING WITH ORIGINAL DATASET")
                  false
              }

              // With Threshold None the trainer uses 0.5 for every class; negative samples would
              // go to TmpNegativeSamplesMulticlass.
              val hypeParameters = new RandomForestHyperParametersSet("multiclass", balanced, "to be filled",treeDepth,numOfTrees,impurity,Random.nextLong(),None,Some($(TmpNegativeSamplesMulticlass)),None,None)
              val modelFitted=trainMultiClassTrainOneModel(dataset,hypeParameters)
              logg.warn(s"Models left ${totalModelsToTrain} . Running multiclass with  balance sampling -> ${$(BalanceSampling)} , final model -> ${finalModel} , number of tress -> ${numOfTrees}, max depth -> ${treeDepth}")

              // Validation uses split 1 of the same split column that training used.
              val validation=if (balanced) dataset.toDF.filter(col("split_balanced")===1) else dataset.toDF.filter(col("split")===1)

              val validationStats = modelFitted.transform(validation).select("label","prediction")
              // optimalModel reads this mutable field, so it must be filled before the list is
              // passed on.
              hypeParameters.modelSumary = Some(SummaryClassificationOneClassPrediction2(validationStats).f1_val)
              allTrainedModelsHyperparameters = hypeParameters :: allTrainedModelsHyperparameters
            }

        }
      }
    }
    optimalModel(allTrainedModelsHyperparameters)

  }

  /**
   * Builds a UDF that appends class index i to the array when the last probability entry, the
   * positive class of a binary forest, is at least prob. For example, [0.3, 0.7] with prob 0.5
   * appends i, and an exact tie also appends.
   */
  def withCallPredicted(i: Double,prob:Double) = udf(( a:WrappedArray[Double], d:DenseVector) => d.toArray.last >= prob match {
    case true => a :+ i
    case false => a
  })


  /**
   * Applies the binary models in list order and collects, per row, the list positions whose
   * positive probability passes that model's threshold. For example, probabilities 0.6, 0.2 and
   * 0.8 at 0.5 give [0.0, 2.0], and a row where none passes gets an empty array. The array is
   * returned as the prediction column.
   */
  def aggregateOneVsAllModels(validationData: Dataset[_], models: List[(String,Double,RandomForestClassificationModel)]):DataFrame={

    // Starts every row with an empty array literal so the first model has something to append to.
    var output:DataFrame=validationData.toDF().withColumn("all_predicted",lit(Array.empty[Double]))
    for(((clasName,thrs,mod),idx)<-models.zipWithIndex) {
      // Spark refuses to overwrite existing output columns, so the previous model's outputs are
      // dropped before each transform.
      output=mod.transform(output.drop("rawPrediction").drop("prediction").drop("probability"))
      println(s"class -> ${clasName} , index -> ${idx}")
      // show runs a Spark job on every iteration, in addition to the final one.
      output.select(col("probability_one_vs_all")).show(10,false)
      logg.warn(s"Running onevsall on validation data form ${clasName} -- ${idx}")
      // The per-model probability column is dropped after it is read so the next model can write
      // it again, and the extended array replaces all_predicted.
      output=output.select(col("*"),withCallPredicted(idx.toDouble,thrs)(col("all_predicted"),col("probability_one_vs_all")).as("tmp_all_predicted")).drop("probability_one_vs_all").drop("all_predicted").withColumnRenamed("tmp_all_predicted","all_predicted").drop("prediction")

      output.select(col("all_predicted")).show(10,false)

    }
    // head throws when the models list is empty; within one search every model shares the same
    // threshold.
    println(s"After aggregating using th threshold ${models.head._2}  -> ")
    output.select("all_predicted").show(10)
    output.withColumnRenamed("all_predicted", "prediction")

  }

  /**
   * Builds a validation or test set by stacking, for each class, the rows whose per-class balanced
   * split column equals splitNum. Without balance sampling it takes the global split instead. A
   * row can appear in several classes' sets, so callers apply distinct.
   */
  private def getArtificialValidationOneVsAll(dataset:Dataset[_],splitNum:Int):DataFrame= {


    val idColName = $(IdCol)

    // This schema is only seen when no class is added, for example with an empty mapping.
    val schema = StructType(StructField(idColName, IntegerType, true) :: StructField("label", DoubleType, true) :: StructField("features", ArrayType(DoubleType, true), false) :: Nil)
    var output = dataset.sparkSession.sqlContext.createDataFrame(dataset.sparkSession.sparkContext.emptyRDD[Row], schema)

    // The first class replaces the empty frame and later classes are unioned onto it; union
    // matches columns by position, and all selections use the same three columns in the same
    // order.
    def addClass(n: String, isFirst: Boolean) = {
        output= if (isFirst) dataset.toDF.filter(col(s"${n}_split_balanced") === splitNum).select(idColName, "label", "features")
        else output.union(dataset.toDF().filter(col(s"${n}_split_balanced") === splitNum).select(idColName, "label", "features"))

      // count forces a Spark job for each class just to log the running size.
      logg.warn(s"Class $n-> ${output.count} ")
      }

      // Without balance sampling there are no balanced splits: the rows of the global split are taken.
      $(BalanceSampling) match {
        case true =>
      $(UseCaseMapping) match {
        case Some(dict) =>
          // the class whose mapped value is 0 starts a new set
          dict.toList.sortBy(_._2).foreach { case (n, i) => addClass(n, i == 0) }

        case None =>
          // Matched class columns are taken in the dataset's column order, and the first becomes
          // the starting set.
          dataset.columns.filter(_.matches("class_\\d+")).zipWithIndex.foreach { case (e: String, i: Int) => addClass(e, i == 0) }

      }
    output
        case false => dataset.toDF().filter(col("split") === splitNum).select(idColName, "label", "features")
      }

  }

  /**
   * Trains one binary forest per class in class order. After the last class in the final pass, it
   * scores the combined models on split 2 and writes negative samples. Returns (name, threshold,
   * model) triples in class order.
   */
  def trainOneVersusAllTrainOneModel(dataset: Dataset[_], hp:RandomForestHyperParametersSet) = {
    val idColName = $(IdCol)

    var modelsForClass = List.empty[(String,Double,RandomForestClassificationModel)]

    // last names the final class, so the split-2 evaluation waits until every class model exists.
    def trainOneVsAll(n: String, dictMode: Boolean, last: String) = {

      //FILTERING BY SPLIT VALUE
      val training = hp.BalancedSampling match {
        case true if finalModel =>
          logg.warn(s"Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> ${finalModel} ")
          dataset.toDF.filter(col(s"${n}_split_balanced").isin(0))
        case true if !finalModel=>
          logg.warn(s"No Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> ${finalModel} ")
          dataset.toDF.filter(col(s"${n}_split_balanced")===0)
        case false if finalModel =>
          logg.warn(s"Final model OneVsAll. Training with  split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}, final model -> ${finalModel} ")
          dataset.toDF.filter(col("split").isin(0,1))
        case false if !finalModel =>
          logg.warn(s"No Final model OneVsAll. Training with  split 0 , Balance Sampling -> ${hp.BalancedSampling}, final model -> ${finalModel} ")
          dataset.toDF.filter(col("split")===0)
      }

      // Both counts are only logged, and each triggers a Spark job.
      val numOfRecords = training.count()
      val numOfRecordsClass1 = training.filter(col(s"${n}")===1).count()
      logg.warn(s"Running One vs all for ${n} : max tree depth -> ${hp.maxDepth}, number opf trees-> ${hp.numTrees}, seed -> ${hp.seed}, , impurity -> ${hp.impurity},threshold -> ${hp.Threshold}, training_records -> ${numOfRecords} , % of class 1 -> ${numOfRecordsClass1}")

      // A set with no threshold uses 0.5, the same default as the multiclass trainer.
      val thrs = hp.Threshold match {
        case Some(n) => n
        case None => 0.5
      }

      val modelToTrain = new RandomForestClassifier()
        .setImpurity(hp.impurity)
        .setMaxDepth(hp.maxDepth)
        .setNumTrees(hp.numTrees)
        .setSeed(hp.seed)
        .setCheckpointInterval($(IterarionsToCheckpoint))
        // aggregateOneVsAllModels reads every model's probability from probability_one_vs_all
        .setProbabilityCol("probability_one_vs_all")

      // In dictMode the Option's size, 1, is subtracted; otherwise 1 is subtracted and logged.
      if (dictMode)
        totalModelsToTrain = totalModelsToTrain - $(UseCaseMapping).size
      else {
        totalModelsToTrain = totalModelsToTrain - 1
        logg.warn(s"Number of models left ${totalModelsToTrain}")
      }

      // The multiclass label is dropped and this class's 0/1 column takes its place, so the forest
      // learns this class against all the others.
      val trainingToOnevsAll = training.drop("label").withColumnRenamed(n, "label")
      val modelFitted = modelToTrain.fit(trainingToOnevsAll)
      println(s"Tree weights Random forest ${modelFitted.treeWeights.mkString(", ")}")
      // Prepended here and reversed before use, which restores class order.
      modelsForClass = ((n,thrs,modelFitted)) :: modelsForClass

      // final model lets get the negative samples
      if (n == last && finalModel) {
        // The split-2 set can hold duplicates from overlapping class sets, so distinct is applied
        // before aggregation.
        val aggregatedOneVersusAll=aggregateOneVsAllModels(getArtificialValidationOneVsAll(dataset,2).distinct(),modelsForClass.reverse).select(idColName,"label","prediction")

        // Uses the multi-prediction summary because prediction is now an array of indices.
        val sumaryOvA= SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop(idColName))

        getNegativeSamples(aggregatedOneVersusAll,sumaryOvA,hp)

      }

    }

    // Class order sets the index each model reports: position i becomes predicted value i, which
    // matches labels when mapping values run 0, 1, 2 and so on.
    $(UseCaseMapping) match {
      case Some(dict) =>
        val classesToDo = dict.toList.sortBy(_._2).map(_._1)
        classesToDo.foreach(n => trainOneVsAll(n, true, classesToDo.last))
      case None =>
        // The suffix is parsed as a number, so "class_3" gives 3.0 and class_10 sorts after
        // class_2 rather than after class_1.
        val columnClassNames=dataset.columns.filter(_.matches("class_\\d+")).map(e => (e, e.split("_")(1).toDouble)).sortBy(_._2)
        columnClassNames.map(_._1).foreach(n => trainOneVsAll(n, false, columnClassNames.last._1))
    }

    modelsForClass.reverse
  }


  /**
   * Grid search over tree count, depth, impurity, threshold and starting points; each point trains
   * a full set of per-class models, is scored on one fixed validation set, and the best is picked
   * by optimalModel.
   */
  def trainOneVersusAll(dataset: Dataset[_]) = {

    val idColName = $(IdCol)

    logg.warn("Creating artificial validation Set ")
    // Defined once outside the loops; every grid point is scored against the same rows.
    val getArtificialValidationSet: DataFrame = getArtificialValidationOneVsAll(dataset,1).distinct()

    var allTrainedModelsHyperparameters = List.empty[RandomForestHyperParametersSet]

    for (numOfTrees <- $(RangeForNumTrees)) {
      for (treeDepth <- $(RangeForMaxDepth)) {
        for (impurity <- $(ImpurityType)) {
          for (chosenThreshold <- $(RangeForThreshold)) {
            for (startingPoint <- $(RangeForStartingPoints)) {

              val balanced = $(BalanceSampling) match {
                case true => true
                case false =>
                  logg.warn("Not training with balance sampling required , , TRINING WITH ORIGINAL DATASET")
                  false
              }

              // A fresh random seed for every grid point; the final retraining reuses this seed
              // from the chosen set.
              val hypeParameters = new RandomForestHyperParametersSet("oneVsAll", balanced, "to be filled", treeDepth, numOfTrees, impurity, Random.nextLong(), Some(chosenThreshold),Some($(TmpNegativeSamplesOneVsAll)),None,None)

              val validation = balanced match {
                case true => getArtificialValidationSet
                case false => dataset.toDF.filter(col("split") === 1)
              }
              // Both branches train and aggregate the same way; the id column is dropped before
              // scoring either way.
              val selected= balanced match {
                case true => aggregateOneVsAllModels(validation, trainOneVersusAllTrainOneModel(dataset,hypeParameters)).select("label", "prediction")
                case false => aggregateOneVsAllModels(validation, trainOneVersusAllTrainOneModel(dataset,hypeParameters)).select(idColName,"label", "prediction")
              }

              // F1 summary of array predictions against labels, stored for optimalModel.
              hypeParameters.modelSumary = Some(SummaryClassificationMultiClassPrediction2(selected.drop(idColName)).f1_val)
              allTrainedModelsHyperparameters = hypeParameters :: allTrainedModelsHyperparameters
            }
          }
        }
      }
    }

    optimalModel(allTrainedModelsHyperparameters)

  }

  /**
   * Wraps an array-of-double column value into a DenseVector so it can feed Spark's classifier.
   */
  def arrayToVector = udf( (a:WrappedArray[Double]) => new DenseVector(a.toArray))

  /**
    * Fits the models using training and validation dataset
    * and returns the trained model with optimal hyperparameters
    *
    * @param dataset training data
    * @return TypeformRandomForestModel
    **/
  override def fit(dataset: Dataset[_]): TypeformRandomForestModel = {

    // This is only a countdown for log messages. The classes are those of UseCaseMapping, else the
    // class_N columns. With 2 depths, 3 tree counts, 1 threshold and 4 classes balanced:
    // 2*3*1*4*2 + 2*3 = 54.
    val numberOfClasses = $(UseCaseMapping).fold(dataset.columns.count(_.matches("class_\\d+")))(_.size)
    totalModelsToTrain = $(BalanceSampling) match  {
      // Balanced sampling counts each per-class model twice.
      case true => $(RangeForMaxDepth).length*$(RangeForNumTrees).length*$(RangeForThreshold).length*numberOfClasses*2 + $(RangeForMaxDepth).length*$(RangeForNumTrees).length
      case false => $(RangeForMaxDepth).length*$(RangeForNumTrees).length*$(RangeForThreshold).length*numberOfClasses + $(RangeForMaxDepth).length*$(RangeForNumTrees).length
    }
    println(s"Number of models to Train ${totalModelsToTrain}")

    // A features column whose type string mentions spark.ml.linalg.Vector is kept; any other
    // features column goes through arrayToVector, so it must hold arrays of doubles. Without a
    // features column the data passes through unchanged.
    val toVectDataSet=dataset.dtypes.exists(_._1=="features") match {

      case true =>
        if (dataset.dtypes.toMap.apply("features").contains("spark.ml.linalg.Vector")) dataset.toDF
        else
          dataset.withColumn("featuresToVec",arrayToVector(col("features")) ).drop("features").withColumnRenamed("featuresToVec","features")
      case false =>
        dataset.toDF

    }

    // Search pass: trainers use their training split only and do not write negative samples.
    finalModel = false
    // Fixed to None, so only the one-vs-all result decides which case below runs.
    val multiclassModel: Option[RandomForestHyperParametersSet] = None
    val oneVsallModel = trainOneVersusAll(toVectDataSet)

    //TRAINING THE SELECTED MODEL(S) USING TRAINING + VALIDATION DATASET AND EVALUATING USING TEST DATASET

    finalModel = true

    (multiclassModel,oneVsallModel) match {
      // The winning sets are retrained with finalModel true, which also triggers the split-2
      // evaluation and negative-sample upload.
      case (Some(multi),Some(one)) =>
        logg.warn("Logistic Regression model MultiClass and OneVsAll trained")

        // logging information about multiclass best model
        statsInfo.elementsOfStats += new OneStat("MultiClass:model",List(multi.typeOfModel))
        statsInfo.elementsOfStats += new OneStat("MultiClass:Balanaced Sampling",List(multi.BalancedSampling.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:lambda",List(multi.maxDepth.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.Threshold.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.numTrees.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.seed.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.impurity))

        // logging information about one vs all best model
        statsInfo.elementsOfStats += new OneStat("one vs all:model",List(one.typeOfModel))
        statsInfo.elementsOfStats += new OneStat("one vs all:Balanaced Sampling",List(one.BalancedSampling.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:lambda",List(one.maxDepth.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.Threshold.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.numTrees.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.seed.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.impurity))

        // Both forests are retrained from the chosen sets, and the model is saved to TmpModels
        // before it is returned.
        val m=new TypeformRandomForestModel(uid=uid,oneVsAllModels = Some(trainOneVersusAllTrainOneModel(toVectDataSet,one)), multiclassModel = Some(trainMultiClassTrainOneModel(toVectDataSet,multi)))

        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))

        m

      // Only the one-vs-all set was chosen; its settings are recorded, then it is retrained in
      // final mode.
      case (None,Some(one)) =>
        logg.warn("Logistic Regression  OneVsAll trained")

        statsInfo.elementsOfStats += new OneStat("one vs all:model",List(one.typeOfModel))
        statsInfo.elementsOfStats += new OneStat("one vs all:Balanaced Sampling",List(one.BalancedSampling.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:lambda",List(one.maxDepth.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.Threshold.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.numTrees.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.seed.toString))
        statsInfo.elementsOfStats += new OneStat("one vs all:max  iterations",List(one.impurity))

        // Retraining with the chosen seed and threshold; the final pass uploads negative samples
        // after the last class.
        val m = new TypeformRandomForestModel(uid=uid,oneVsAllModels = Some(trainOneVersusAllTrainOneModel(toVectDataSet,one)), multiclassModel = None)

        // Persisted through the model's own save using the configured AWS profile.
        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))

        m

      // Multiclass-only case; the multiclass model is retrained with the chosen settings and
      // saved.
      case (Some(multi),None) =>
        logg.warn("Logistic Regression  Multiclass trained")

        // logging information about multiclass best model
        statsInfo.elementsOfStats += new OneStat("MultiClass:model",List(multi.typeOfModel))
        statsInfo.elementsOfStats += new OneStat("MultiClass:Balanaced Sampling",List(multi.BalancedSampling.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:lambda",List(multi.maxDepth.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.Threshold.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.numTrees.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.seed.toString))
        statsInfo.elementsOfStats += new OneStat("MultiClass:max  iterations",List(multi.impurity))

        val m = new TypeformRandomForestModel(uid=uid,oneVsAllModels = None, multiclassModel = Some(trainMultiClassTrainOneModel(toVectDataSet,multi)))

        m.save($(TmpModels),dataset.sparkSession,$(AwsProfile))

        m

      // Reached when optimalModel returns None, which happens only for a criteria outside its
      // three cases; the returned model holds no forests and is not saved.
      case (None,None) =>
        logg.error("NO MODEL TRAINED")
        new TypeformRandomForestModel(uid=uid,oneVsAllModels = None, multiclassModel = None)


    }

  }

}
