/*
 * Wraps a multiclass random forest and a list of one-vs-all binary forests, either of which may be
 * absent, into one Spark ML Model. transform first makes sure the features column is a vector,
 * then runs the multiclass model and/or folds each one-vs-all model's thresholded probability into
 * an array of chosen model indices. Output columns are named with the prefix param set at
 * construction. transformSchema mirrors those added columns, and save writes whichever models
 * exist as object files under an s3a location plus a creation-date text file.
 */
package com.valnelin.spark.ml.treeboosting

import java.text.SimpleDateFormat
import java.util.Calendar

import better.files.File
import com.valnelin.spark.ml.utils.TypeformModels
import com.valnelin.spark.model.utils.{DeleteRDD, WriteTxtFile}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml._
import org.apache.spark.ml.classification.RandomForestClassificationModel
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.param._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}

import scala.collection.mutable.WrappedArray
import scala.util.Try

/**
  * Prediction model combining multiclass and One vs all schemas
  */
class TypeformRandomForestModel(override val uid:String,oneVsAllModels : Option[List[(String,Double,RandomForestClassificationModel)]], multiclassModel:Option[RandomForestClassificationModel]) extends Model[TypeformRandomForestModel]  with TypeformModels with RandomForestParamsTransform{

  /**
   * Transient and lazy so the logger is not serialized with the model and is rebuilt on first use
   * after deserialization.
   */
  @transient lazy  val logg =Logger.getLogger(this.getClass.getName)
  logg.setLevel(Level.WARN)
  // Default prefix, so output columns read e.g. random_forest_multiclasss_model_label unless a
  // caller sets another one.
  setRfPrefixEnsembleModelPredictionName("random_forest_")
  override def copy(extra: ParamMap): TypeformRandomForestModel =
    // Passes the same model objects to the new instance; copyValues carries params such as the
    // prefix over, and extra overrides them.
    copyValues(new TypeformRandomForestModel(uid, oneVsAllModels, multiclassModel), extra).setParent(parent)

  override def transformSchema(schema: StructType): StructType = {
    // the prediction columns that transform adds
    var output = schema
    multiclassModel match {
      // A multiclass model requires a multiClassEncode column of DoubleType; fieldIndex throws if
      // the column is absent, and a wrong type raises a plain Exception.
      case Some(_)=> if(schema.fields(schema.fieldIndex("multiClassEncode")).dataType!=DoubleType){
        throw new Exception(s"Input type for form_id  ${schema.fields(schema.fieldIndex("multiClassEncode")).dataType} , it should be DoubleType)")}
        else{
        output = output.add(StructField(s"${$(RfPrefixEnsembleModelPredictionName)}multiclasss_model_label", DoubleType))
      }
      case None=>{
      }
    }
    oneVsAllModels match {
      case Some(vNames)=> {
        for( vName <- vNames){
        // Each one-vs-all entry's name must also be a DoubleType column of the input; one array
        // column is added for all of them after the checks.
        if(schema.fields(schema.fieldIndex(vName._1)).dataType!=DoubleType){
          throw new Exception(s"Input type for form_id  ${schema.fields(schema.fieldIndex(vName._1)).dataType} , it should be DoubleType)")}
      }
        output = output.add(StructField(s"${$(RfPrefixEnsembleModelPredictionName)}oneVsAll_model_label", ArrayType(DoubleType,false)))
    }
      case None=>{
      }

    }
    output
  }
  def setRfPrefixEnsembleModelPredictionName(value:String):this.type=
  {
    // Logs at WARN and returns this so calls can be chained.
    logg.warn(s"Setting the properties ${RfPrefixEnsembleModelPredictionName.doc} mapping param to $value")
    set(RfPrefixEnsembleModelPredictionName,value)
  }

  /**
    * Udf used to checl if prob of class i over a given threshold
    */
  def withCallPredicted(i:Double,prob:Double):UserDefinedFunction=
    // Appends i when the last probability is at least prob, which for a binary model is the
    // positive class. E.g. d=[0.3,0.7], prob=0.6, a=[0.0], i=2 gives [0.0,2.0].
    udf((a: WrappedArray[Double], d: DenseVector) => {
      if (d.toArray.last>=prob)
        a:+i
      else
        a})

  def aggregateOneVsAllModels(data:Dataset[_],models:List[(String,Double,RandomForestClassificationModel)]):DataFrame={

    // Every row starts with an empty array that each model may extend.
    var output=data.toDF().withColumn("all_predicted" ,lit(Array[Double]()))
    // Because of zipWithIndex, the value recorded is the model's position in the list, not its
    // class name or threshold.
    for(((clas_name,thrs,mod),idx) <- models.zipWithIndex) {

    // Columns left by the previous model are dropped so the next one can add them again. Each
    // model must write its probability to probability_one_vs_all, which is read below.
    output=     mod.transform(output.drop("rawPrediction").drop("prediction").drop("probability"))
      println(s"class -> $clas_name , index -> $idx")
      // show is an action, so a Spark job runs for every model in the loop.
      output.select(col("probability_one_vs_all")).show(10,false)
      logg.warn(s"Running onevsall on validation data form $clas_name -- $idx")
    // The udf writes to a temporary column that then replaces all_predicted, so the next iteration
    // sees the grown array.
    output=  output.select(col("*"),withCallPredicted(idx,thrs).apply(col("all_predicted"),col("probability_one_vs_all")).as("tmp_all_predicted"))
        .drop("probability_one_vs_all")
        .drop("all_predicted")
        .withColumnRenamed("tmp_all_predicted","all_predicted").drop("prediction")
    }

    // models.head throws on an empty list, and only the first model's threshold is printed.
    println(s"After aggregating using th threshold ${models.head._2}  -> ")
    output.select("all_predicted").show(10)
    // Renamed to prediction so transform can rename it again with the prefix.
    output.withColumnRenamed("all_predicted","prediction")
  }

  // Indices of the entries equal to 1
  val classesChosen=udf((a: WrappedArray[Double]) => {
    (!a.isEmpty match {
      case true => {
        a.toArray.zipWithIndex.filter(d=>d._1 == 1) match{
          case r if(r.isEmpty) => None
          case r=>Some(r)
        }
      }
      case false => None
    }) match {case Some(r)=> r.map(d=> d._2.toDouble) case None=> Array[Double]()}
  })
  /**
   * Returns a new array with d at the end; the input is left unchanged.
   */
  val addDoubleToArray=udf((a: WrappedArray[Double], d: Double) => (a.toList :+ d).toArray)
  /**
   * A def, so each call builds a new udf.
   */
  def arrayToVector=udf((a: WrappedArray[Double]) => new DenseVector(a.toArray))

  override def transform(dataset: Dataset[_]): DataFrame = {
    // If features exists and its type string contains spark.ml.linalg.Vector, it is used as is;
    // otherwise an array column is converted to DenseVector. Every branch drops old prediction,
    // rawPrediction and probability so the models can write them.
    val toVectDataSet=( !dataset.dtypes.exists(_._1 =="features") match {
      case false=>{
        dataset.dtypes.toMap.apply("features") contains "spark.ml.linalg.Vector" match {
          case true=>dataset.toDF().drop("prediction").drop("rawPrediction").drop("probability")
          case false =>dataset.withColumn("featuresToVec",arrayToVector(col("features"))).drop("features").withColumnRenamed("featuresToVec","features").drop("prediction").drop("rawPrediction").drop("probability")
      }

      }
      case true=>dataset.toDF().drop("prediction").drop("rawPrediction").drop("probability")
    })
    val prefix=$(RfPrefixEnsembleModelPredictionName)
    (multiclassModel,oneVsAllModels) match {
      case(Some(multiclassRequested),Some(oneVsAllRequested))=> {
        logg.warn(" Multiclass and oneVsAll models given")
        // The multiclass model runs first, and its raw and probability columns are dropped so the
        // one-vs-all step starts without those names.
        val output=multiclassRequested.transform(toVectDataSet).withColumnRenamed("prediction",s"${prefix}multiclasss_model_label").drop("rawPrediction").drop("probability")

        aggregateOneVsAllModels(output,oneVsAllRequested).withColumnRenamed("prediction",s"${prefix}oneVsAll_model_label")

      }
      case(Some(multiclassRequested),None)=> {
        logg.warn("ONEVSALL MODEL NOT GIVEN")
        multiclassRequested.transform(toVectDataSet).withColumnRenamed("prediction",s"${prefix}multiclasss_model_label").drop("rawPrediction").drop("probability")

      }
      case(None,Some(oneVsAllRequested))=>{
        logg.warn("MULTICLASS MODEL NOT GIVEN")
        aggregateOneVsAllModels(toVectDataSet,oneVsAllRequested).withColumnRenamed("prediction",s"${prefix}oneVsAll_model_label").drop("rawPrediction").drop("probability")
      }
      // With no models the original dataset is returned, without the features conversion.
      case _=>{
        logg.error("COULDN'T MAKE TRANSFORMATION AS NO MODELS WHERE GIVEN.CHECK TRAINING")
        dataset.toDF()
      }
    }
  }

  def save(loc:String,sc: SparkSession,prof:String): Any ={
    import sc.sqlContext.implicits._

     (oneVsAllModels,multiclassModel) match
    {
      case(Some(ovaModel),Some(mulModel))=>{
        logg.warn($"Saving ${this.getClass.getName} : Both Multiclass and One versus all")

        DeleteRDD.delete(s"${loc}oneVsAll.model",prof)
        // Each (name, threshold, model) tuple becomes one record of the object file.
        sc.sparkContext.parallelize(ovaModel).saveAsObjectFile(s"s3a://${loc}oneVsAll.model")

        DeleteRDD.delete(s"${loc}multiclass.model",prof)
        sc.sparkContext.parallelize(List(mulModel)).saveAsObjectFile(s"s3a://${loc}multiclass.model")

        val format = new SimpleDateFormat("dd-MM-yyyy")
        // The local file is removed first, with any failure swallowed by Try, so append leaves
        // only the current dd-MM-yyyy date; WriteTxtFile then sends it to loc.
        val f= File("model.created.txt")
        Try{f.delete()}
        val date=format.format(Calendar.getInstance().getTime)
        WriteTxtFile.write(f.append(date).path.toString,s"${loc}model.created.txt",prof)
          }
      case(Some(ovaModel),None)=>{
        logg.warn($"Saving ${this.getClass.getName} : OneVsAll")
        DeleteRDD.delete(s"${loc}oneVsAll.model",prof)
        sc.sparkContext.parallelize(ovaModel).saveAsObjectFile(s"s3a://${loc}oneVsAll.model")

        val format = new SimpleDateFormat("dd-MM-yyyy")
        val f= File("model.created.txt")
        Try{f.delete()}
        val date=format.format(Calendar.getInstance().getTime)
        WriteTxtFile.write(f.append(date).path.toString,s"${loc}model.created.txt",prof)

      }
      case(None,Some(mulModel))=>{
        logg.warn($"Saving ${this.getClass.getName} : Multiclass")
        DeleteRDD.delete(s"${loc}multiclass.model",prof)
        sc.sparkContext.parallelize(List(mulModel)).saveAsObjectFile(s"s3a://${loc}multiclass.model")

        val format = new SimpleDateFormat("dd-MM-yyyy")
        val f= File("model.created.txt")
        Try{f.delete()}
        val date=format.format(Calendar.getInstance().getTime)
        WriteTxtFile.write(f.append(date).path.toString,s"${loc}model.created.txt",prof)

      }
      // Nothing is written when neither model exists.
      case(None,None)=>{
        logg.warn($"Saving ${this.getClass.getName} :NOT MODELS SAVE")

      }
    }
}

}
