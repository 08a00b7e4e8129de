{
  "provider": "promo",
  "observationTime": {"value": "2017-05-10T06:40:00"},
  "downloadTime": "2017-05-10T06:40:00",
  "updateTime": {"value": "2017-05-10T06:40:00"},
  "temperature": {"value": 18},
  "windSpeed": {"value": 2},
  "clouds": "clear",
  "description": "Clear"
}
